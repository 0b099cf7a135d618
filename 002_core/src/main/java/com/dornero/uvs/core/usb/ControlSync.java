/*
 * Carries out the peer handshake that sets up numbered sessions over control packets. dispatch
 * routes each body by type. A request from the peer for an active port gets a new local id, is
 * remembered in pendingRequests and is answered with an accept; a request for an inactive port
 * gets a reject. A response that matches pendingAcks either rejects its Session or establishes it,
 * builds its device through the SessionManager and sends an ack. An ack completes a remembered
 * request by handing it to the port table. All outgoing packets go through the PacketQueue at
 * priority 1.
 */
package com.dornero.uvs.core.usb;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class ControlSync {

    private PacketQueue transport;
    /**
     * Port table: it answers whether a requested port is active and receives each Session
     * completed by an ack.
     */
    private UsbPortManager sessionTable = new UsbPortManager();

    private Object responseLock = new Object();
    /**
     * Each pending map has its own lock, so requests and responses do not contend with each other.
     */
    private Object pendingLock = new Object();
    private SparseArray<Session> pendingRequests = new SparseArray<Session>();
    private SparseArray<Session> pendingAcks = new SparseArray<Session>();

    AtomicInteger requestIds = new AtomicInteger(0);
    AtomicInteger sessionIds;

    private SessionManager policy;

    public ControlSync(PacketQueue transport, SessionManager client) {
        // Ids handed out by nextSessionId start at this value and grow by one per accepted
        // request.
        sessionIds = new AtomicInteger(1073741823);
        policy = client;
        this.transport = transport;
    }

    /**
     * Only ports are closed; pendingRequests and pendingAcks keep their entries.
     */
    public void reset() {
        sessionTable.closeAll();
    }

    private void storePendingRequest(Session session, int requestNumber) {
        synchronized (pendingLock) {
            pendingRequests.append(requestNumber, session);
        }
    }

    private Session takePendingRequest(int requestNumber) {

        Session session = null;
        // Lookup and removal happen under one lock, so a repeated ack with the same request number
        // finds nothing the second time.
        synchronized (pendingLock) {
            session = pendingRequests.get(requestNumber);
            if (session != null) {
                pendingRequests.remove(requestNumber);
            }
        }
        return session;
    }

    private Session takePendingAck(int requestNumber) {
        Session session = null;
        synchronized (responseLock) {
            session = this.pendingAcks.get(requestNumber);
            if (session != null) {
                this.pendingAcks.remove(requestNumber);
            }
        }
        return session;
    }

    public int getSessionState(int id) {
        return this.sessionTable.openPort(id);
    }

    public Session getSession(int id) throws IOException {
        return this.sessionTable.acceptSession(id);
    }

    public void release(int id) {
        sessionTable.closePort(id);
    }

    private static final short REQUEST_TYPE_REQUEST = 0x0000;
    private static final short REQUEST_TYPE_RESPONSE = 0x0001;
    private static final short REQUEST_TYPE_ACK = 0x0002;

    public void dispatch(short type, ByteBuffer body) {

        switch (type) {
            case REQUEST_TYPE_REQUEST:
                handleSyncRequest(body);
                break;
            case REQUEST_TYPE_RESPONSE:
                handleSyncResponse(body);
                break;
            case REQUEST_TYPE_ACK:
                handleSyncAck(body);
                break;
            default:
                break;
        }
    }

    private int nextSessionId() {
        return sessionIds.getAndIncrement();
    }

    private Packet obtainPacket() {
        return transport.obtainPacket();
    }

    private void sendPacket(Packet request) {
        request.setPriority(1);
        request.setTypeControl();
        transport.enqueue(request);
    }

    private void handleSyncRequest(ByteBuffer body) {

        int requestNumber = body.getInt();
        int oppositeSession = body.getInt();
        Session session = null;

        // The reject path stores nothing and replies with new id 0.
        if (sessionTable.isActive(oppositeSession)) {
            int newId = nextSessionId();
            session = new Session();
            session.setId(newId);
            storePendingRequest(session, requestNumber);
            sendSyncRequest(requestNumber, oppositeSession, true, newId);
        } else {
            sendSyncRequest(requestNumber, oppositeSession, false, 0);
        }
    }

    private void sendSyncRequest(int requestNumber, int oppositeSession, boolean accept, int newSession) {

        Packet request = obtainPacket();
        ByteBuffer buffer = request.getBuffer();

        // Layout: short 0, short 1 (equal to REQUEST_TYPE_RESPONSE), then request number,
        // requested port, accept flag 1 or 0, and new id; handleSyncResponse reads those four ints
        // in the same order.
        request.seekBody();
        buffer.putShort(REQUEST_TYPE_REQUEST);
        buffer.putShort((short) 1);
        buffer.putInt(requestNumber);
        buffer.putInt(oppositeSession);
        buffer.putInt(accept ? 1 : 0);
        buffer.putInt(newSession);
        ((Buffer) buffer).flip();
        request.updateBodySize();

        sendPacket(request);
    }

    private void handleSyncResponse(ByteBuffer body) {
        int requestNumber = body.getInt();
        int originalSession = body.getInt();
        int status = body.getInt();
        int newId = body.getInt();

        Session session = takePendingAck(requestNumber);

        if (session == null) {
            // A response with no pending entry, including a repeat of one already handled, is
            // logged and dropped.
            Log.e("UsbControlSync", "processControlSyncResponse : cannot find corresponding session : request number " + requestNumber);
            return;
        }

        // Any nonzero status accepts. Example: status 1 with new id 7 gives the Session id 7 and a
        // device from policy, then sends an ack carrying the request number, the echoed port and
        // 7.
        if (status == 0) {// If reject session
            session.setStatus(false, "session was rejected by opposite");
            session.clearQueue();
        } else {
            Log.e("UsbControlSync", "processControlSyncResponse - found session " + session);
            session.setId(newId);
            session.setStatus(true, "requesting session was established");

            session.setDevice(policy.createSession(session));

            sendSyncAck(requestNumber, originalSession, true, newId);
            session.clearQueue();
        }
    }

    private void sendSyncAck(int requestNumber, int oldId, boolean result, int newId) {
        Packet response = obtainPacket();
        response.seekBody();
        ByteBuffer buffer = response.getBuffer();
        // Layout: short 0, short 2 (equal to REQUEST_TYPE_ACK), then request number, the port
        // echoed from the response, and the new id.
        buffer.putShort((short) 0);
        buffer.putShort((short) 2);
        buffer.putInt(requestNumber);
        buffer.putInt(oldId);
        buffer.putInt(newId);
        ((Buffer) buffer).flip();
        response.updateBodySize();

        sendPacket(response);
    }

    private void handleSyncAck(ByteBuffer body) {
        int requestNumber = body.getInt();
        // The second int is the port from the original request, echoed back. The third, the new
        // id, is skipped because the stored Session already got it in handleSyncRequest.
        int session = body.getInt();
        body.getInt();

        Session oldSession = takePendingRequest(requestNumber);
        if (oldSession == null) {
            Log.e("UsbControlSync", "processControlSyncAck - cannot find corresponding session : request number " + requestNumber);
            return;
        } else {
            sessionTable.notifyNewSession(session, oldSession);
        }
    }
}
