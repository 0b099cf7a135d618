/*
 * Keeps numbered virtual ports, each holding a blocking queue of incoming sessions: notifySession
 * pushes a session onto a port, and acceptSession blocks until one arrives. A single lock guards
 * the port table, but accepts wait outside it, so other threads can open, close or notify in the
 * meantime. Closing a port puts a marker in its queue that makes a waiting accept throw
 * IOException.
 */
package com.dornero.uvs.core.transport;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbPortManager {
    private SparseArray<Port> ports = new SparseArray<Port>();
    private Object lock = new Object();
    public boolean hasPort(int port) {
        Port p;
        synchronized (lock) {
            p = ports.get(port);
            return (p != null);
        }
    }

    public void closePort(int port) {
        synchronized (lock) {
            Port p = ports.get(port);
            if (p != null) {
                ports.remove(port);
                p.close();
            }
        }
    }

    public int openPort(int port) {
        // Port 0 requests a random free number in 32767..65533, because nextInt(32767) adds
        // 0..32766.
        if (port == 0) {
            // pick a random unused port
            Random r = new Random();
            do {
                port = 32767 + r.nextInt(32767);
            } while (hasPort(port));
        }
        // Reopening a number that is in use closes the old Port, which wakes its accept with an
        // IOException, and replaces it.
        if (hasPort(port))
            closePort(port);
        Port p = new Port(port);
        synchronized (lock) {
            ports.append(port, p);
        }

        return port;
    }

    public Session acceptSession(int port) throws IOException {
        Port p;
        synchronized (lock) {
            p = ports.get(port);
        }
        if(p == null) {
            throw new IOException("accept : port " + port + " was not activated");
        }
        // Blocks while not holding the lock.
        return p.accept();

    }

    public void notifySession(int port, Session s) {
        Port p;
        synchronized (lock) {
            p = ports.get(port);
        }
        if(p == null) {
            Log.e("UsbServerSession", "notifyNewSession : no corresponding port at " + ports);
            // When no port matches, the session is only logged and is not kept.
            new Exception().printStackTrace();
        } else {
            p.offerSession(s);
        }
    }

    public void closeAll() {
        synchronized (lock) {
            // Always takes the first key, because each removal shifts the remaining keys down,
            // until the table is empty.
            while (ports.size() > 0) {
                final int port = ports.keyAt(0);
                ports.get(port).close();
                ports.remove(port);
            }
        }
    }

    static class Port {
        LinkedBlockingQueue<SessionHolder> queue = new LinkedBlockingQueue<SessionHolder>();
        /**
         * Compared by identity. Sessions queued before close are still returned first, and the
         * marker ends exactly one accept call.
         */
        SessionHolder closeMarker = new SessionHolder();
        int port;

        public Port(int port) {
            this.port = port;
        }

        public Session accept() throws IOException {
            try {
                SessionHolder holder = queue.take();
                if(holder == closeMarker) // port closed
                    throw new IOException( "port " + port +" was closed");
                return holder.getSession();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                throw new IOException( "port " + port +" was closed by interrupt");
            }
        }

        public void offerSession(Session s) {
            SessionHolder holder = new SessionHolder();
            holder.setSession(s);
            queue.offer(holder);
        }

        public void close() {
            queue.offer(closeMarker);
        }

        @Override
        public String toString() {
            return "Port=[" + port +"]";
        }
    }

    static class SessionHolder {
        Session session;

        public void setSession(Session s) {
            session = s;
        }
        public Session getSession() {
            return session;
        }
    }
}
