/*
 * Sends request packets for a caller. When a timeout is given, it blocks that caller until the
 * peer's cancel-type answer for the same request id arrives or the time runs out. pendingWaits
 * links the two threads: requestWithTimeout registers a gate for the id, and handleCancel on the
 * dispatching thread releases it. In the other direction, a reply-type packet from the peer is
 * passed to AckCallback and echoed back.
 */
package com.dornero.uvs.core.usb;

import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import com.dornero.uvs.core.utils.CountDownGate;

public class RequestTracker {

    public interface AckCallback {
        public void onReply(int requestNumber);
    }

    private PacketQueue transport;
    AtomicInteger requestIds = new AtomicInteger(0);
    AckCallback listener;

    private SparseArray<CountDownGate> pendingWaits = new SparseArray<>();
    private Object waitLock = new Object();

    public RequestTracker(AckCallback client, PacketQueue transport) {
        this.transport = transport;
        this.listener = client;
    }

    private int nextId() {
        return requestIds.getAndIncrement();
    }

    private void registerWait(int id, CountDownGate gate) {
        synchronized (waitLock) {
            pendingWaits.append(id, gate);
        }
    }

    /**
     * The lock covers only the lookup, and the release happens outside it. Returns false when
     * nothing waits on the id, for example an answer to a request sent without a timeout.
     */
    private boolean completeWait(int id) {
        boolean result = false;
        CountDownGate gate = null;
        synchronized (waitLock) {
            gate = pendingWaits.get(id);
        }
        if (gate != null) {
            gate.release();
            result = true;
        }
        return result;
    }

    /**
     * Example: timeoutSec 3 sends the request at priority 2 and waits up to 3000 ms; 0 or a
     * negative value sends it at priority 1 and returns at once. The method does not report
     * whether the answer came or the wait timed out.
     */
    public void requestWithTimeout(int requestId, int timeoutSec) {
        int timeoutMs = timeoutSec * 1000;
        boolean isNeedAcks = (timeoutMs > 0);

        int prevRequest = nextId();
        CountDownGate gate = null;
        if (isNeedAcks) {
            gate = new CountDownGate();
        }

        send(requestId, prevRequest, isNeedAcks);

        if (isNeedAcks) {
            registerWait(requestId, gate);
            gate.awaitMillis(timeoutMs);
        }
    }

    private static final short REQUEST_TYPE_REPLY = 0x0000;
    private static final short REQUEST_TYPE_CANCEL = 0x0001;

    public void dispatch(short type, ByteBuffer body) {

        switch (type) {
            case REQUEST_TYPE_REPLY:
                handleReply(body);
                break;
            case REQUEST_TYPE_CANCEL:
                handleCancel(body);
                break;
            default:
                break;
        }
    }

    private Packet obtainPacket() {
        return transport.obtainPacket();
    }

    private void sendPacket(Packet request, boolean isFirst) {
        request.setPriority(isFirst ? 1 : 2);
        request.setTypeControl();
        transport.enqueue(request);
    }

    private void send(int targetId, int prevId, boolean expectAck) {
        Packet request = obtainPacket();

        ByteBuffer buffer = request.getBuffer();
        request.seekBody();
        // Layout: short 1 (REQUEST_TYPE_CANCEL), short 0, sequence id, target id; sendReply uses
        // the same layout with short 1 in second place.
        buffer.putShort(REQUEST_TYPE_CANCEL);
        buffer.putShort((short) 0);
        buffer.putInt(prevId);
        buffer.putInt(targetId);
        ((Buffer) buffer).flip();
        request.updateBodySize();

        sendPacket(request, !expectAck);
    }

    private void sendReply(int targetId, int prevId) {
        Packet reply = obtainPacket();

        ByteBuffer buffer = reply.getBuffer();
        reply.seekBody();
        buffer.putShort(REQUEST_TYPE_CANCEL);
        buffer.putShort((short) 1);
        buffer.putInt(prevId);
        buffer.putInt(targetId);
        ((Buffer) buffer).flip();
        reply.updateBodySize();

        sendPacket(reply, true);
    }

    private void handleReply(ByteBuffer body) {
        int prevId = body.getInt();
        int targetId = body.getInt();

        // The listener runs before the echo goes out; the echo carries back the peer's own
        // sequence and target ids.
        listener.onReply(targetId);
        sendReply(targetId, prevId);
    }

    private void handleCancel(ByteBuffer body) {
        // The sequence id is skipped, and only the target id picks the gate.
        body.getInt();
        int targetId = body.getInt();

        completeWait(targetId);
    }
}
