package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.transport.Transport;

/**
 * The manager passes UIStrings.lang to startServer. The listener receives connection,
 * disconnection and media share port events.
 */
public interface ConnectionServer {
    boolean startServer(int lang);

    void stopServer();

    void setListener(ServerListener listener);

    void startMediaShare();

    void stopMediaShare();

    interface ServerListener {
        void onStarted();

        void onConnectionResult(Transport transport, boolean needAccept, int retrycount);

        void onDisconnected(String address, int port, int retrycount);

        void onNewConnection(Transport transport);

        void onStatusChanged(int newstatus);

        void onPortAssigned(int port);
    }

}
