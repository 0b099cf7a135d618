package com.dornero.uvs.core.jar.channel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One end of a TCP channel between the engine and the plug-in, shared by EntryChannel and
 * AvChannel. The engine's end listens on a free port of this device (listen, then hands
 * getLocalInfo to the plug-in); the plug-in's end connects to where it was told (join). Once the
 * channel opens, a reader thread hands its input to receive and out takes what the channel sends.
 */
abstract class StreamChannel implements Channel2.ChannelEvents {
	protected final String name;
	protected DataOutputStream out;
	private Channel2 channel;
	private Channel2.RemoteChannelInfo localInfo;
	private Thread reader;

	StreamChannel(String name) {
		this.name = name;
	}

	/** Reads what the other end sends until the channel closes or the reader is interrupted. */
	protected abstract void receive(DataInputStream in);

	/** Called once the channel is open and its reader runs. */
	protected abstract void onConnected();

	synchronized void listen() {
		if (channel == null) {
			TcpChannel server = new TcpChannel();
			server.setServerMode(true);
			server.setListener(this);
			localInfo = server.listen("0");
			channel = server;
		}
	}

	/** Where listen listens, or null before listen. */
	Channel2.RemoteChannelInfo getLocalInfo() {
		return localInfo;
	}

	synchronized void join(Channel2.RemoteChannelInfo info) {
		if (channel == null) {
			channel = info.connect(this);
		}
	}

	synchronized void shutdown() {
		if (channel != null) {
			channel.close();
			channel = null;
		}
		out = null;
		if (reader != null) {
			reader.interrupt();
			reader = null;
		}
	}

	@Override
	public void onOpened(Channel2 opened) {
		synchronized (this) {
			out = new DataOutputStream(new BufferedOutputStream(opened.getOutputStream()));
			final DataInputStream in = new DataInputStream(new BufferedInputStream(opened.getInputStream()));
			reader = new Thread(new Runnable() {
				@Override
				public void run() {
					receive(in);
				}
			}, getClass().getSimpleName() + "." + name);
			reader.start();
		}
		onConnected();
	}
}
