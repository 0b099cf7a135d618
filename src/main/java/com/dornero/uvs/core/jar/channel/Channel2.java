package com.dornero.uvs.core.jar.channel;

import com.dornero.uvs.core.jar.channel.message.MessageIo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A byte stream between the plug-in and the engine, over TCP (TcpChannel) or a local socket
 * (LocalChannel). The listener hears when it opens and closes.
 */
public interface Channel2 {

	public interface ChannelEvents {
		public void onOpened(Channel2 channel);

		public void onClosed(Channel2 channel, int reason);
	}

	/**
	 * Where a channel listens: a TCP port on this device, or a local socket name when the port is
	 * 0.
	 */
	public static class RemoteChannelInfo {
		private int port = 0;
		private String localSocketName = "";

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getLocalSocketName() {
			return localSocketName;
		}

		public void setLocalSocketName(String name) {
			this.localSocketName = name;
		}

		public static byte[] serialize(RemoteChannelInfo info) {
			ByteBuffer buffer = ByteBuffer.allocate(8 + info.localSocketName.length() * 4);
			buffer.putInt(info.port);
			MessageIo.writeString(buffer, info.localSocketName);
			byte[] bytes = new byte[buffer.position()];
			buffer.flip();
			buffer.get(bytes);
			return bytes;
		}

		public static RemoteChannelInfo deserialize(byte[] bytes) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			RemoteChannelInfo info = new RemoteChannelInfo();
			info.port = buffer.getInt();
			info.localSocketName = MessageIo.readString(buffer);
			return info;
		}

		/**
		 * Opens a client channel to this place; the listener hears the outcome.
		 */
		Channel2 connect(ChannelEvents listener) {
			if (port > 0) {
				TcpChannel channel = new TcpChannel();
				channel.setListener(listener);
				channel.listen(Integer.toString(port));
				return channel;
			}
			LocalChannel channel = new LocalChannel();
			channel.setListener(listener);
			channel.listen(localSocketName);
			return channel;
		}
	}

	public void close();

	public InputStream getInputStream();

	public OutputStream getOutputStream();
}
