package com.dornero.uvs.core.connection2;

import com.dornero.uvs.core.connection3.ConnectionSource;

/**
 * The manager passes UIConstants.serverPort to startServer. The listener receives connection,
 * disconnection and media share port events.
 */
public interface ConnectionHelper {
    boolean startServer(int port);

    void stopServer();

    void setListener(Callback listener);

    void startMediaShareServer();

    void stopMediaShareServer();

    interface Callback {
        void onServerClosed();

        void onConnected(ConnectionSource source, boolean server, int sessionId);

        void onConnectFailed(String reason, int port, int sessionId);

        void onMediaShareConnected(ConnectionSource source);

        void onWaitingForClient(int port);

        void onMediaSharePort(int port);
    }

}
