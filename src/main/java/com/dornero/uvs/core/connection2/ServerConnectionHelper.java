/*
 * Plain-socket ConnectionHelper. startServer opens a ServerSocket, and an accept thread wraps each
 * client in a SocketTransport and reports it through onConnected with the flag true and session 0.
 * stopServer closes the socket, which makes the blocked accept throw so the thread can be joined.
 * Media sharing runs on a separate ServerThread that reports back through onPortBound and
 * onSocketAccepted. The listener must be set before any server starts, because the threads call it
 * without a null check.
 */
package com.dornero.uvs.core.connection2;

import com.dornero.uvs.core.connection3.SocketTransport;
import com.dornero.uvs.core.log.CrashLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class ServerConnectionHelper implements ConnectionHelper,
		ServerThread.ServerListener {
	ServerAcceptThread serverThread;
	ServerThread mediaServer;
	ClientConnectThread acceptThread;
	Callback listener;
	private ServerSocket serverSocket = null;
	private int port = 0;
	private boolean running = false;
	private int mediaSharePort = 0;

	@Override
	public boolean startServer(int port) {
		// Calling this again while running does nothing and returns true. An existing serverSocket
		// is reused rather than rebound.
		if (running == false) {
			try {
				if (this.serverSocket == null) {
					this.port = port;
					this.serverSocket = new ServerSocket(this.port);
					this.serverSocket.setReuseAddress(true);
				}
			} catch (IOException e) {
				e.printStackTrace();
				this.serverSocket = null;
				CrashLogger.logTrace("ConnectionHelperSocket",
						"run fails...");
				return false;
			}

			serverThread = new ServerAcceptThread();
			serverThread.start();
			running = true;
		}
		return true;
	}

	@Override
	public void stopServer() {
		if (running == true) {

			// The socket must close before the join: that makes accept throw and ends the accept
			// loop, and without it join would block forever.
			if (this.serverSocket != null) {
				CrashLogger.logAssert("ConnectionHelperSocket",
						"close server socket");

				try {
					this.serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.serverSocket = null;
			}

			if (serverThread != null) 
			{
				try {
					serverThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				serverThread = null;
			}
			running = false;
		}

		// Any outgoing connect is cancelled even when the server was not running.
		if (acceptThread != null)
		{
			acceptThread.cancel(true);
			acceptThread = null;
		}

	}

	@Override
	public void startMediaShareServer() {
		CrashLogger.logAssert("ConnectionHelperSocket",
				"startMediaShareServer ");

		// A repeat call reuses the running server and reports the cached port. That port is 0 if
		// onPortBound has not fired yet.
		if (mediaServer == null) {
			CrashLogger.logAssert("ConnectionHelperSocket",
					"startMediaShareServer : start new server ");

			mediaServer = new ServerThread();
			mediaServer.startServer(this);
		} else {
			CrashLogger.logAssert("ConnectionHelperSocket",
					"startMediaShareServer : use prev one - " + mediaSharePort);

			listener.onMediaSharePort(mediaSharePort);
		}
	}

	@Override
	public void stopMediaShareServer() {
		CrashLogger.logAssert("ConnectionHelperSocket", "stopMediaShareServer ");

		if (mediaServer != null) {
			mediaServer.closeServerSocket();
			mediaServer = null;
		}

		mediaSharePort = 0;
	}

	@Override
	public void onPortBound(int sharePort) {
		this.mediaSharePort = sharePort;
		listener.onMediaSharePort(mediaSharePort);
	}

	@Override
	public void onSocketAccepted(Socket socket) {
		SocketTransport newTransport = new SocketTransport(socket);
		listener.onMediaShareConnected(newTransport);
	}

	@Override
	public void setListener(Callback listener) {
		this.listener = listener;
	}

	private class ClientConnectThread extends Thread {
		Socket socket;
		SocketAddress address;
		String reason;
		int sessionId;
		ServerConnectionHelper owner;
		boolean cancelled;

		/**
		 * Setting cancelled suppresses run's callbacks, and closing the socket aborts a pending
		 * connect. onConnectFailed with code 0 is reported here only if close throws and
		 * reallyCancel is false.
		 */
		public void cancel(boolean reallyCancel) {
			cancelled = true;

			if (this.isAlive()) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();

						if (reallyCancel == false) {
							owner.listener.onConnectFailed(reason, 0,
									sessionId);
						}
					}
				}
			} else {
				CrashLogger.logTrace("ConnectionHelperSocket",
						"Thread is dead");
			}
		}

		/**
		 * Connects with a 3000 ms timeout. Success reports onConnected with the flag false and
		 * sessionId, and an IOException reports onConnectFailed, unless cancel ran first.
		 */
		@Override
		public void run() {
			int timeOutMs = 3000;
			CrashLogger.logAssert("ConnectionHelperSocket",
					"ConnectionThread start...");

			socket = new Socket();
			try {
				socket.connect(address, timeOutMs);
				if (cancelled == false) {
					SocketTransport newTransport = new SocketTransport(socket);
					owner.listener.onConnected(newTransport, false,
							sessionId);
				}
			} catch (IOException e) {
				if (cancelled == false) {
					owner.listener.onConnectFailed(reason, 0,
							sessionId);
				}
				e.printStackTrace();
			}

			CrashLogger.logAssert("ConnectionHelperSocket",
					"ConnectionThread exit...");
		}
	}

	private class ServerAcceptThread extends Thread {
		@Override
		public void run() {
			super.run();

			CrashLogger.logAssert("ConnectionHelperSocket", "thread start...");
			
			while (true) {
				CrashLogger.logAssert("ConnectionHelperSocket",
						"waiting for client...");
				try {
					// Fires before every accept, so once per expected client, with the listening
					// port.
					listener.onWaitingForClient(port);
					Socket socket = serverSocket.accept();
					SocketTransport newTransport = new SocketTransport(socket);
					listener.onConnected(newTransport, true, 0);

				} catch (Exception e) {
					listener.onServerClosed();
					break;
				}
			}

			CrashLogger.logAssert("ConnectionHelperSocket", "thread exit...");
		}
	}
}
