package com.dornero.uvs.core.jar.channel;

import android.util.Log;
import android.util.SparseArray;

import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The audio and video stream channel between the plug-in and the engine. The engine listens
 * (connect, then hands getChannelInfo to the plug-in), the plug-in connects (handleConnectResult).
 * Each frame is the stream id, the buffer's header (MediaBuffer.writeTo) and its data. send writes
 * frames; received frames go to the BufferProvider registered for their stream id.
 */
public class AvChannel extends StreamChannel implements Channel {

	public interface AvChannelListener {
		public void onChannelConnected(AvChannel self);
	}

	private final int index;
	private final AvChannelListener listener;
	private final SparseArray<BufferProvider> providers = new SparseArray<>();
	private final ByteBuffer header = ByteBuffer.allocate(128);

	public AvChannel(String name, int index, AvChannelListener listener) {
		super(name);
		this.index = index;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Listens for the plug-in on a free port of this device.
	 */
	public void connect() {
		listen();
	}

	/**
	 * Where connect listens, or null before connect.
	 */
	public Channel2.RemoteChannelInfo getChannelInfo() {
		return getLocalInfo();
	}

	/**
	 * Connects to where the engine said this channel listens.
	 */
	public void handleConnectResult(Channel2.RemoteChannelInfo info) {
		join(info);
	}

	public void disconnect() {
		shutdown();
	}

	@Override
	protected void onConnected() {
		listener.onChannelConnected(this);
	}

	@Override
	public void onClosed(Channel2 closed, int reason) {
		Log.e("AvChannel", "channel " + name + " closed : " + reason);
		disconnect();
	}

	/**
	 * Sends and then recycles the buffer; without a connection it is only recycled.
	 */
	public synchronized void send(int streamId, MediaBuffer buffer) {
		try {
			if (out != null) {
				header.clear();
				buffer.writeTo(header);
				header.flip();
				ByteBuffer data = buffer.getBuffer();
				out.writeInt(streamId);
				out.writeInt(header.remaining());
				out.write(header.array(), 0, header.remaining());
				out.writeInt(data.remaining());
				out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
				out.flush();
			}
		} catch (IOException e) {
			Log.e("AvChannel", "send : " + e);
		}
		buffer.recycle();
	}

	@Override
	public synchronized void register(int streamId, BufferProvider provider) {
		providers.put(streamId, provider);
	}

	@Override
	public synchronized void unregister(int streamId, BufferProvider provider) {
		if (providers.get(streamId) == provider) {
			providers.remove(streamId);
		}
	}

	@Override
	protected void receive(DataInputStream in) {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				int streamId = in.readInt();
				byte[] meta = new byte[in.readInt()];
				in.readFully(meta);
				byte[] data = new byte[in.readInt()];
				in.readFully(data);

				BufferProvider provider;
				synchronized (this) {
					provider = providers.get(streamId);
				}
				if (provider == null) {
					continue;
				}
				MediaBuffer buffer = provider.acquire(data.length, true);
				if (buffer == null) {
					continue;
				}
				buffer.readFrom(ByteBuffer.wrap(meta));
				ByteBuffer target = buffer.getBuffer();
				target.clear();
				target.put(data);
				target.flip();
				provider.submit(buffer);
			}
		} catch (IOException e) {
			Log.e("AvChannel", "receive : " + e);
		}
	}
}
