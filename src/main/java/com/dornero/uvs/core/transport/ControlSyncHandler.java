package com.dornero.uvs.core.transport;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class ControlSyncHandler {
    private UsbPortManager sessionTable = new UsbPortManager();
    private PacketHandler channel;
    private SessionManager policy;
    private Object requestLock =new Object();
    private Object responseLock =new Object();
    /**
     * requestSessions is guarded by responseLock and responseSessions by requestLock. Keep that
     * pairing in every method that touches them.
     */
    private SparseArray<Session> requestSessions = new SparseArray<>(); // sequence to session mapping for request message
    private SparseArray<Session> responseSessions = new SparseArray<>(); // sequence to session mapping for response message

    AtomicInteger    requestCounter = new AtomicInteger(0);
    /**
     * Session ids handed out here count up from 1073741823, e.g. 1073741823, then 1073741824.
     */
    AtomicInteger    sessionCounter = new AtomicInteger(1073741823); // first session id handed out by this side

    /**
     * default constructor
     * @param channel reference to packet handler that will send actual data
     * @param policy reference to class that will handle actual port resolution, connect/disconnect port
     */
    public ControlSyncHandler(PacketHandler channel, SessionManager policy) {
        this.policy = policy;
        this.channel = channel;
    }

    /**
     * clear internal resource
     */
    public void clear() {
        sessionTable.closeAll();
    }

    /**
     * returns next session id that will be used to send session advertise/response
     * @return next session id
     */
    private int nextSessionId() { return sessionCounter.getAndIncrement(); }


    /**
     * register received advertise request from opposite device to store session table
     * @param session session created for the request
     * @param requestSeq sequence number of the request
     */
    private void storeRequest(Session session, int requestSeq) {
        synchronized (responseLock) {
            requestSessions.append(requestSeq, session);
        }
    }

    /**
     * pick up the session from pending queue based on corresponding sequence id
     * @param responseSeq sequence number of the request
     * @return stored session, or null if none
     */
    private Session takeRequest(int responseSeq) {
        Session session;
        synchronized (responseLock) {
            session = requestSessions.get(responseSeq);
            // The entry is removed on take, so each sequence completes once. A repeated ack finds
            // nothing and is only logged.
            if (session != null) requestSessions.remove(responseSeq);
        }
        return session;
    }

    private Session takeResponse(int requestSeq) {
        Session session;
        synchronized (requestLock) {
            session = responseSessions.get(requestSeq);
            if (session != null) responseSessions.remove(requestSeq);
        }
        return session;
    }

    // functions
    public int  openSession(int port) { return sessionTable.openPort(port); }
    public Session getSession(int port) throws IOException { return sessionTable.acceptSession(port); };
    public void closeSession(int port) { sessionTable.closePort(port); }

    /**
     * Subtype 0 is a peer's request, 1 the reply to ours, and 2 the peer's ack of our reply.
     * Others are ignored.
     */
    public void onMessage(short messageType, ByteBuffer body) {
        switch (messageType) {
            case 0: handleRequest(body); break;
            case 1: handleResponse(body); break;
            case 2: handleAck(body); break;
        }
    }

    private Packet obtainPacket() {
        return channel.allocatePacket();
    }

    private void sendPacket(Packet p) {
        // Every session control packet goes out at priority 1.
        p.setPriority(Packet.PRIORITY_HIGH);
        p.setControlType();
        channel.sendPacket(p);
    }

    /**
     * handle advertisement package from opposite device.
     * @param body packet body
     */
    private void handleRequest(ByteBuffer body) {
        int requestSeq = body.getInt();
        int port = body.getInt();
        // A port is accepted only if it was opened locally through openSession.
        boolean  accepted = sessionTable.hasPort(port);

        if (accepted) {
            int id = nextSessionId();
            Session session = new Session();
            session.setId(id);

            // The session is stored before the reply goes out, so the peer's ack cannot arrive
            // before the entry exists.
            storeRequest(session, requestSeq);
            sendRequest(requestSeq, port, true, id);
        } else {
            // A refusal carries session id 0.
            sendRequest(requestSeq, port, false, 0);
        }
    }

    /**
     * send response to an advertise request from opposite device
     * @param responseSeq : sequence number of the request being answered
     * @param port : port id or usb virtual channel name
     * @param accepted : whether the port was accepted
     * @param sessionId : session id offered for the port
     */
    private void sendRequest(int responseSeq, int port, boolean accepted, int sessionId) {
        // Body is group 0, subtype 1, sequence, port, accepted as 1 or 0, session id: 20 bytes.
        Packet p = obtainPacket();
        ByteBuffer body = p.getBuffer();
        p.seekBody();
        body.putShort((short) 0); // message is session message
        body.putShort((short) 1); // message subtype
        body.putInt(responseSeq); // sequence number
        body.putInt(port);      // request sync for port
        body.putInt(accepted ? 1 : 0 );
        body.putInt(sessionId);
        ((Buffer) body).flip();
        p.updateBodySize();
        sendPacket(p);
    }

    private void handleResponse(ByteBuffer body) {
        Session session;
        int requestSeq  =body.getInt();
        int port = body.getInt();
        // 0 means refused; any other value means accepted.
        int accepted = body.getInt();
        int sessionId = body.getInt();
        session = takeResponse(requestSeq);
        if (session == null) {
            Log.e("UsbControlSync", "processControlSyncResponse : cannot find corresponding session : request number " + requestSeq);
        } else if (accepted == 0) { // refused
            session.setState(false, "session was rejected by opposite");
            session.resetTimeout();
        } else { // accepted
            Log.e("UsbControlSync", "processControlSyncResponse - found session " + session);
            session.setId(sessionId);
            session.setState(true, "requesting session was established");
            // The peer's session id replaces ours, and the policy opens the device before the ack
            // is sent back.
            session.setDevice(policy.openSession(session));
            sendResponse(requestSeq, port, true, sessionId);
            session.resetTimeout();
        }
    }

    /**
     * Ack body is group 0, subtype 2, sequence, port, session id: 16 bytes with no accepted field.
     * handleAck reads the same three ints.
     */
    private void sendResponse(int requestSeq, int port, boolean accepted, int sessionId) {
        Packet p = obtainPacket();
        p.seekBody();
        ByteBuffer body = p.getBuffer();
        body.putShort((short) 0); // message is session message
        body.putShort((short) 2); // message subtype
        body.putInt(requestSeq);      // request sequence
        body.putInt(port);      // sync for port
        body.putInt(sessionId);      // session id
        ((Buffer) body).flip();
        p.updateBodySize();
        sendPacket(p);
    }

    private void handleAck(ByteBuffer body) {
        int requestSeq  =body.getInt();
        int port  =body.getInt();
        body.getInt(); // session id

        // The session is found by request sequence, but the table is notified by the port carried
        // in the ack.
        Session session = takeRequest(requestSeq);

        if (session == null) {
            Log.e("UsbControlSync", "processControlSyncAck - cannot find corresponding session : request number " + requestSeq);
        } else {
            sessionTable.notifySession(port, session);
        }
    }


}
