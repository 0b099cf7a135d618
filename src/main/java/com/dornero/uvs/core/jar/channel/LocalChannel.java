/*
 * Opens a stream connection over an Android local socket, either as a server that accepts on a
 * background thread or as a client that connects on a background thread. setServerMode picks the
 * role and setListener supplies the callback object; both must be set before listen, which reads
 * the mode and whose threads call the listener without a null check. A connected or accepted
 * socket is stored in localSocket, and the stream getters read from that field. close stops
 * accepting first and then closes the current socket.
 */
package com.dornero.uvs.core.jar.channel;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

public class LocalChannel implements Channel2 {

	/**
	 * Holds the connection whose streams the getters return; in client mode listen creates it
	 * before connecting, and in server mode each accepted socket replaces it.
	 */
	LocalSocket localSocket = null;
	LocalServerSocket localServerSocket = null;
	Channel2.ChannelEvents listener;

	/**
	 * Read only by listen, so changing it after listen has no effect on the running role.
	 */
	boolean serverMode = false;
	LocalAcceptThread acceptThread;

	void setListener(ChannelEvents newListener) {
		listener = newListener;
	}

	public void setServerMode(boolean serverMode) {
		this.serverMode = serverMode;
	}

	@Override
	public void close() {
		// The server side and the current local socket are released here. The server socket is
		// closed before joining because the accept loop ends only when accept() throws.
		if (acceptThread != null) {
			try {
				localServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			acceptThread.stopAccepting();
			acceptThread = null;
			localServerSocket = null;
		}
		if (localSocket != null) {
			try {
				localSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * In server mode the result names the socket, and it is null when binding throws; a second
	 * call while bound logs and returns the name without rebinding. In client mode null is
	 * returned at once and the outcome arrives later through onOpened or onClosed.
	 */
	public RemoteChannelInfo listen(String sockeName) {
		if (serverMode) {
			if (localServerSocket != null) {
				Log.e("RemoteChannelLocalSocket", "server was already bound");
				RemoteChannelInfo info = new RemoteChannelInfo();
				info.setLocalSocketName(sockeName);
				return info;
			}
			try {
				localServerSocket = new LocalServerSocket(sockeName);
				acceptThread = new LocalAcceptThread(localServerSocket);
				acceptThread.startAccepting();
				RemoteChannelInfo info = new RemoteChannelInfo();
				info.setLocalSocketName(sockeName);
				return info;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		} else {
			// Stored before the thread starts because LocalConnectThread connects this field, not
			// a copy of it.
			localSocket = new LocalSocket();
			
			new LocalConnectThread(sockeName).start();
			return null;
		}
	}

	private void handleAccepted(LocalSocket socket) {
		// Only one connection is kept: each newer accept closes the previous socket before
		// replacing it.
		if (localSocket != null) {
			try {
				localSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		localSocket = socket;
		// Runs on the accept thread, so setListener must have been called before listen in server
		// mode.
		listener.onOpened(LocalChannel.this);
	}

	class LocalAcceptThread extends Thread {
		LocalServerSocket localServerSocket;

		LocalAcceptThread(LocalServerSocket localServerSocket) {
			this.localServerSocket = localServerSocket;
		}

		void startAccepting() {
			start();
		}

		void stopAccepting() {
			interrupt();
			try {
				// Waits until run() has left its loop, which happens on the first IOException from
				// accept().
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					LocalSocket socket = localServerSocket.accept();
					handleAccepted(socket);
				} catch (IOException e) {
					e.printStackTrace();
					// Any accept failure, including the one caused by close(), ends the loop; the
					// thread does not retry.
					break;
				}
			}
		}
	}

	class LocalConnectThread extends Thread {
		String name;

		public LocalConnectThread(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			try {
				localSocket.connect(new LocalSocketAddress(name));
				// Success and failure callbacks both run on this thread, not on the thread that
				// called listen.
				listener.onOpened(LocalChannel.this);
				return;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after either exception type; 1 is the only close code this class reports.
			listener.onClosed(LocalChannel.this, 1);
		}
	}


	@Override
	public InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			// When the socket throws, the exception is printed and null is returned, so callers
			// must check the result.
			inputStream = localSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		OutputStream outputStream = null;
		try {
			outputStream = localSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream;
	}

}
