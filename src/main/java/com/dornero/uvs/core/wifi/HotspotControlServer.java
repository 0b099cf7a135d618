package com.dornero.uvs.core.wifi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The hotspot control port: the head unit joins the phone's hotspot and holds a TCP connection to
 * this port while its accessory power (ACC) is on. The port goes to the sink in the hotspot info
 * (ControlPort); when the head unit's connection ends, the car is taken as switched off and the
 * listener's onAccOff turns the hotspot off.
 */
public class HotspotControlServer {

    public interface ServerListener {
        void onAccOff();

        void onPortAssigned(int port);
    }

    private final ServerListener listener;
    private ServerSocket serverSocket;
    private Socket client;

    public HotspotControlServer(ServerListener listener) {
        this.listener = listener;
    }

    public synchronized void startServer() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            Log.e("hotspot-control", "control port not opened : " + e);
            return;
        }
        listener.onPortAssigned(serverSocket.getLocalPort());
        final ServerSocket server = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                serve(server);
            }
        }, "hotspot-control").start();
    }

    private void serve(ServerSocket server) {
        while (!server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            synchronized (this) {
                client = socket;
            }
            try (InputStream in = socket.getInputStream()) {
                byte[] buf = new byte[256];
                while (in.read(buf) != -1) {
                    // what the head unit sends only keeps the connection alive
                }
            } catch (IOException e) {
                Log.w("hotspot-control", "control connection lost : " + e);
            }
            synchronized (this) {
                client = null;
            }
            if (!server.isClosed()) {
                listener.onAccOff();
            }
        }
    }

    public synchronized void stopServer() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;
        client = null;
    }
}
