package com.dornero.uvs.core.transport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends session sync results as control packets and reports the peer's results through the
 * listener.
 */
public class SessionSender {
    AtomicInteger    sequence = new AtomicInteger(0);
    SessionResultListener listener;

    public interface SessionResultListener {
        void onSyncResult(int sessionId, boolean result);
    }

    /**
     * get next sequence id to send
     * @return sequence id
     */
    private int nextSequence() { return sequence.getAndIncrement(); }
    PacketHandler channel;

    /**
     * default constructor
     * @param channel       :   reference to PacketHandler which will be used to send data
     * @param listener      :   callback that will be called when sync result was received
     */
    public SessionSender(SessionResultListener listener, PacketHandler channel) {
        this.channel = channel;
        this.listener = listener;
    }

    public void sendSync(int sessionId, boolean result) {
        sendSyncPacket(sessionId, nextSequence(), result);
    }

    public void onMessage(short messageType, ByteBuffer buffer) {
        switch (messageType) {
            // Only subtype 1 is handled; anything else is ignored.
            case 1 : handleSyncResult(buffer); break;
        }
    }

    private Packet obtainPacket() {
        return channel.allocatePacket();
    }

    private void sendPacket(Packet p, boolean immediate) {
        p.setPriority(immediate ? Packet.PRIORITY_HIGH : Packet.PRIORITY_NORMAL);
        p.setControlType();
        channel.sendPacket(p);
    }

    /**
     * Body is group 2, subtype 1, sequence, session id, result: 16 bytes. The result is inverted
     * on the wire: 0 means allowed and 1 refused.
     */
    private void sendSyncPacket(int sessionId, int seq, boolean allow) {
        Packet p = obtainPacket();
        ByteBuffer body = p.getBuffer();
        p.seekBody();
        body.putShort((short) 2); // session ops message
        body.putShort((short) 1); // session sync message
        body.putInt(seq); // sequence number
        body.putInt(sessionId);      // sessionId
        body.putInt(allow ? 0 : 1 );      // 0 when allowed
        ((Buffer) body).flip();
        p.updateBodySize();
        sendPacket(p, true);
    }

    private void handleSyncResult(ByteBuffer body) {
        body.getInt(); // response sequence
        int sessionId =body.getInt();
        int result =body.getInt();
        // Only 0 counts as allowed; any other value is reported as false.
        listener.onSyncResult(sessionId, (result == 0) ? true : false);
    }

}
