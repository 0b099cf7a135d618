/*
 * Listens on a TCP port picked by the system, on its own thread, and passes each accepted socket
 * to a ServerListener. startServer blocks on the latch until binding succeeds or fails, so getPort
 * is valid afterwards and stays 0 on failure.
 */
package com.dornero.uvs.core.connection2;

import android.util.Log;

import com.dornero.uvs.core.utils.Latch;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerThread extends Thread {

    private int port = 0;
    ServerListener listener;
    ServerSocket serverSocket = null;

    Latch ready = new Latch();

    public int getPort() {
        return port;
    }


    public void startServer(ServerListener l) {
        listener = l;
        start();
        ready.await();
    }

    @Override
    public void run() {
        try {
            Socket socket;

            // Port 0 lets the system choose. The latch is released only after the chosen port is
            // stored.
            serverSocket = new ServerSocket(0);
            serverSocket.setReuseAddress(true);
            port = serverSocket.getLocalPort();
            ready.countDown();

            listener.onPortBound(port);

            while (true) {
                socket = serverSocket.accept();
                // A linger of 0 makes close send a reset instead of a normal shutdown.
                socket.setSoLinger(true, 0);
                socket.setReuseAddress(true);
                socket.setTcpNoDelay(true);

                listener.onSocketAccepted(socket);
            }
        } catch (
                IOException e) {
            Log.e("S", e.toString());
            // Closing the socket from another thread makes accept throw, which ends the loop here.
            closeServerSocket();
            // Releases startServer when binding failed; after a successful bind the latch was
            // already released.
            if (port == 0) {
                ready.countDown();
            }
        }
    }

    public void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ioe) {
            }
        }
        serverSocket = null;
    }

    public interface ServerListener {
        void onSocketAccepted(Socket socket);

        void onPortBound(int port);
    }
}
