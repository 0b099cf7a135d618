package com.dornero.uvs.core.connection2;

import com.dornero.uvs.core.connection3.ConnectionSource;

/**
 * A server that sinks connect to, over a socket or over USB. Each new link goes to the Callback
 * as a ConnectionSource.
 */
public interface ConnectionHelper {

	public interface Callback {
		public void onConnected(ConnectionSource source, boolean server, int sessionId);

		public void onConnectFailed(String reason, int port, int sessionId);

		public void onWaitingForClient(int port);

		public void onServerClosed();

		public void onMediaSharePort(int port);

		public void onMediaShareConnected(ConnectionSource source);
	}

	public boolean startServer(int port);

	public void stopServer();

	public void startMediaShareServer();

	public void stopMediaShareServer();

	public void setListener(Callback listener);
}
