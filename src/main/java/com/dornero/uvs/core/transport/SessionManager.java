/*
 * Routes packets from the transport to per-session sockets and to three handlers for system
 * messages, and keeps the table of open sessions. `dispatch` sends control packets through
 * `handlePacket`, which reads a system type and transaction id and forwards the rest to the
 * control, data or event handler. Data packets are queued on the socket registered under the
 * packet's id. Sessions enter the table through `openSession` or `acceptSession` and leave through
 * `closeSocket` or `closeAll`; every table access takes `lock`. Socket queue events go out through
 * the event handler, and its results come back through `onSyncResult`.
 */
package com.dornero.uvs.core.transport;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SessionManager implements SyncRequester.AckListener, SessionSender.SessionResultListener, UsbSocket.SocketListener {

    private SparseArray<Session>  sessions = new SparseArray<Session>();
    private Object lock = new Object();
    private UsbTransport transport;
    private PacketHandler config;
    private short transactionId = 0;
    private SyncRequester dataHandler;
    private SessionSender eventHandler;
    private ControlSyncHandler controlHandler;

    public SessionManager(UsbTransport transport, PacketHandler config, short transactionId) {
        this.transport = transport;
        this.config = config;
        this.transactionId = transactionId;
        // All three handlers report back to this manager through its listener interfaces.
        controlHandler = new ControlSyncHandler(this.config, this);
        dataHandler = new SyncRequester(this, this.config);
        eventHandler = new SessionSender(this, this.config);
    }

    /**
     * Takes the first key each pass, so every session is shut down and removed; the control
     * handler is cleared first, outside the lock.
     */
    public void closeAll() {
        controlHandler.clear();
        synchronized(lock) {
            while( true ) {
                if( sessions.size() < 1 )
                    break;
                int id = sessions.keyAt(0);
                UsbSocket socket = sessions.get(id).getDevice();
                socket.onShutdown();
                sessions.remove(id);
            }
        }
    }

    public void dispatch(Packet packet) {
        byte type = packet.getType();
        if( type == Packet.TYPE_CONTROL ) {
            handlePacket(packet);
        }
        else if( type == Packet.TYPE_DATA ) {
            routeToSocket(packet);
        }
        else {
            throw new IllegalArgumentException("invalid packet type");
        }
    }

    public UsbSocket openSession(Session session) {
        UsbSocket socket = new UsbSocket(this, session.getId() , transport.getMode(), transactionId, this);
        session.setDevice(socket);
        // `register` throws if the id is already taken, after the socket has already been attached
        // to the session.
        register(session);
        return socket;
    }

    public AccessoryStream getStream(int objectId) {
        int sessionId = controlHandler.openSession(objectId);
        return new AccessoryStream(sessionId, this);
    }

    protected UsbSocket acceptSession(int socketId) throws IOException {
        Session session = controlHandler.getSession(socketId);
        session.setDevice(new UsbSocket(this, session.getId(), transport.getMode(), transactionId, this) );
        session.setState(true, "requested session was established");
        register(session);
        return session.getDevice();
    }

    protected void release(int socketId) {
        controlHandler.closeSession(socketId);
    }

    /**
     * The session is removed under the lock; the request is sent only for a valid close of a known
     * session, but buffers are released either way.
     */
    public void closeSocket(UsbSocket socket, boolean valid) {
        int sessionId = socket.getSessionId();
        int queueLimit = socket.getQueueLimit();
        Session session;
        synchronized(lock) {
            session = sessions.get( sessionId );
            if( session != null )
                sessions.remove( sessionId );
        }
        if( session == null )
            Log.e("usb-trans.Control", "closeSocket : cannot find session id " + socket.getSessionId());
        else if( valid )
            dataHandler.sendRequest(session.getId(), queueLimit);
        socket.releaseBuffers();
    }

    /**
     * Picks the first session under the lock and calls it outside the lock. The loop ends only
     * when the table is empty, so each `onReset`/`onIoError` must lead to that session's removal,
     * for example through `closeSocket`.
     */
    private void drain(boolean error) {
        Session session = null;
        while( true ) {
            synchronized(lock) {
                if( sessions.size() < 1 ) {
                    session = null;
                }
                else {
                    int id = sessions.keyAt(0);
                    session = sessions.get(id);
                }
            }
            if( session == null )
                break;
            if( error == true )
                session.getDevice().onIoError();
            else
                session.getDevice().onReset();
        }
    }

    /**
     * New sockets get the new id; existing ones are reset through `drain`.
     */
    public void setTransactionIdValue(short transactionId) {
        this.transactionId = transactionId;
        drain(false);
    }

    public void suspendAll() {
        drain(true);
    }

    private void handleControl(short trxId, ByteBuffer buffer ) {
        controlHandler.onMessage(trxId, buffer);
    }

    private void handleData(short trxId, ByteBuffer buffer) {
        dataHandler.onMessage(trxId, buffer);
    }

    private void handleEvent(short trxId, ByteBuffer buffer) {
        eventHandler.onMessage(trxId, buffer);
    }

    /**
     * The buffer position moves past the 4-byte header before handlers read it; unknown system
     * types are dropped, and the packet is released in every case.
     */
    private void handlePacket(Packet packet) {
        ByteBuffer buffer = packet.getBuffer();
        short systemType = buffer.getShort();
        short trxId = buffer.getShort();
        if( systemType == 0 ) {
            handleControl(trxId, buffer);
        }
        else if( systemType == 1 ) {
            handleData(trxId, buffer);
        }
        else if( systemType == 2 ) {
            handleEvent(trxId, buffer);
        }
        packet.release();
    }

    private UsbSocket findSocket(int sessionId) {
        Session session = findSession(sessionId);
        return session == null ? null : session.getDevice();
    }

    private void register(Session session) {
        synchronized(lock) {
            Session old = sessions.get( session.getId() );
            if( old != null )
                throw new IllegalStateException("same session id is already exist : prev=" + old + ", new=" + session);
            sessions.append(session.getId(), session);
        }
    }

    private void flushSession(int sessionId) {
        Session session = findSession(sessionId);
        if( session != null )
            session.getDevice().onPeerClose();
    }

    /**
     * Data for an unknown session is released; an `enqueue` failure is only printed.
     */
    private void routeToSocket(Packet packet) {
        UsbSocket socket = findSocket( packet.getId() );
        if( socket == null ) {
            packet.release();
            return;
        }
        try {
            socket.enqueue(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int write(UsbSocket socket, byte[] payload, int offset, int length) throws IOException {
        ensureOpen(socket);
        return transport.sendData(socket, payload, offset, length);
    }

    private Session findSession(int sessionId) {
        synchronized(lock) {
            return sessions.get(sessionId);
        }
    }

    /**
     * A socket whose session is no longer registered fails with `IOException`.
     */
    private void ensureOpen(UsbSocket socket) throws IOException {
        Session session = findSession( socket.getSessionId() );
        if( session != null )
            return;
        discard(socket);
        throw new IOException("invalid socket");
    }

    private void discard(UsbSocket socket) {
    }

    @Override
    public void onAck(int sessionId) {
        flushSession(sessionId );
    }

    /**
     * Queue full and queue drained map to `sendSync` with true and false for the socket's session.
     */
    @Override
    public void onQueueFull(UsbSocket socket) {
        eventHandler.sendSync( socket.getSessionId(), true );
    }

    @Override
    public void onQueueDrained(UsbSocket socket) {
        eventHandler.sendSync( socket.getSessionId(), false );
    }

    /**
     * A result for a session already closed is ignored.
     */
    @Override
    public void onSyncResult(int sessionId, boolean changed) {
        Session session = findSession( sessionId );
        if( session != null ) {
            if( changed == true )
                session.getDevice().markWriting();
            else
                session.getDevice().signalWriteDone();
        }
    }
}
