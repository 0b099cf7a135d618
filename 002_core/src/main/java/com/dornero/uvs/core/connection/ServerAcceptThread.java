/*
 * Opens a listening TCP socket on a system-chosen port and passes each accepted socket to a
 * listener, all on this thread. startAccepting blocks until the port is known or opening fails.
 */
package com.dornero.uvs.core.connection;

import android.util.Log;

import com.dornero.uvs.core.utils.CountDownGate;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerAcceptThread extends Thread {
    AcceptListener listener;
    ServerSocket serverSocket = null;
    private int port = 0;
    CountDownGate startSignal = new CountDownGate();

    public int getPort() {
        return port;
    }

    public void startAccepting(AcceptListener listener) {
        this.listener = listener;
        start();
        startSignal.await();
    }

    public void run() {
        try {
            // Port 0 lets the system pick a free port.
            serverSocket = new ServerSocket(0);
            serverSocket.setReuseAddress(true);

            port = serverSocket.getLocalPort();
            // Released before the listener call, so startAccepting can return while the listener
            // runs.
            startSignal.release();
            listener.onPortBound(port);

            while (true) {
                Socket socket = serverSocket.accept();
                // A zero linger makes close reset the connection at once.
                socket.setSoLinger(true, 0);
                socket.setReuseAddress(true);
                socket.setTcpNoDelay(true);

                listener.onSocketAccepted(socket);
            }
        } catch (IOException e) {
            Log.e("S", e.toString());
            closeServerSocket();
            // Releasing here keeps startAccepting from waiting forever when opening fails; getPort
            // then returns 0.
            startSignal.release();
        }
    }

    public void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
        }
        serverSocket = null;
    }

    public interface AcceptListener {
        void onSocketAccepted(Socket socket);

        void onPortBound(int port);
    }
}
