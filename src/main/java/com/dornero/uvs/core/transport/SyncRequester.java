package com.dornero.uvs.core.transport;

import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import com.dornero.uvs.core.utils.Latch;

/**
 * sends sync requests on the control channel and waits for their completion
 */
public class SyncRequester {
    /**
     * Starts at 0. getAndIncrement wraps to negative values after Integer.MAX_VALUE.
     */
    AtomicInteger sequence = new AtomicInteger(0);
    AckListener listener;

    public interface AckListener {
        void onAck(int ackId);
    }

    /**
     * get next sequence id to send
     * @return sequence id
     */
    private int nextSequence() { return sequence.getAndIncrement(); }

    private PacketHandler channel;

    /**
     * default constructor
     * @param channel       :   reference to PacketHandler which will be used to send data
     * @param listener      :   callback that will be called when usb received sync response message.
     */
    public SyncRequester(AckListener listener, PacketHandler channel) {
        this.channel = channel;
        this.listener = listener;
    }

    private SparseArray<Latch> pendingTimers =new SparseArray<>();
    private Object timerLock =new Object();

    // internal functions
    /**
     * register Latch that will be count down when response from opposite device was received.
     *
     * as you know, Latch works as count down synchronize. zero-out Latch will pass, or be blocked when try to use
     * function that use this Latch counter. this Latch will be released when response received.
     *
     * @param requestSeq key that identifies the request.
     * @param timer Latch object that will be zero-out when response received.
     */
    private void registerTimer(int requestSeq, Latch timer) {
        synchronized (timerLock) {
            pendingTimers.append(requestSeq, timer);
        }
    }

    /**
     * find Latch object based on sequence id and count down.
     *
     * when latch object is counted down, the threads that waiting latch will be unblocked.
     *
     * @param sequence  :   sequence id to read
     * @return : return true if found corresponding Latch, or return false that corresponding Latch doesn't exist.
     */
    private boolean completeTimer(int sequence) {
        Latch timer;
        synchronized (timerLock) {
            // The lookup is done under the lock, but countDown runs outside it.
            timer = pendingTimers.get(sequence);
        }
        if (timer != null) {
            timer.countDown();
            return true;
        } else return false;
    }

    /**
     * function will send SYNC request for requested port id to opposite and wait response.
     *
     * this function is unblocked if timeout occur, or response from opposite received.
     *
     * @param portId    :   port id or usb virtual channel name to send request
     * @param timeoutSecond :   timeout in seconds
     */
    public void sendRequest(int portId, int timeoutSecond) {
        // Seconds to milliseconds, e.g. 5 becomes 5000. Zero or negative sends the request without
        // waiting. Values above about 2147483 overflow int.
        int timeout = timeoutSecond * 1000;
        Latch timer = null;
        int seq = nextSequence();
        boolean isTimeout = (timeout > 0);

        if (isTimeout) timer = new Latch(); // this variable will passed to response handler too.
        if (isTimeout) registerTimer(seq, timer);
        sendRequestPacket(portId, seq, isTimeout);
        if (isTimeout) {
            timer.awaitTimeout(timeout);
        }
    }

    /**
     * Subtype 0 is a response and 1 a completion; other subtypes are ignored.
     */
    public void onMessage(short messageType, ByteBuffer body) {
        switch (messageType) {
            case 0 : handleResponse(body); break;
            case 1 : handleCompletion(body); break;
        }
    }

    private Packet obtainPacket() {
        return channel.allocatePacket();
    }

    private void sendPacket(Packet p, boolean immediate) {
        // Priority 1 for immediate packets, 2 otherwise.
        p.setPriority(immediate ? Packet.PRIORITY_HIGH : Packet.PRIORITY_NORMAL);
        p.setControlType();
        channel.sendPacket(p);
    }

    /**
     * send advertise packet for port id that will be used to open the virtual session
     * @param port :   port id to send
     * @param seq   :   sequence number to use
     * @param wait  :   flag that will be used to high-priority packet.
     */
    private void sendRequestPacket(int port, int seq, boolean wait) {
        // Body is group 1, subtype 0, sequence, port: 2+2+4+4 = 12 bytes. A request that waits for
        // completion goes out at priority 2, one that does not wait at priority 1.
        Packet p = obtainPacket();
        ByteBuffer body = p.getBuffer();
        p.seekBody();
        body.putShort((short) 1); // message group type
        body.putShort((short) 0); // message subtype
        body.putInt(seq); // sequence number
        body.putInt(port);      // request sync for port
        ((Buffer) body).flip();
        p.updateBodySize();
        sendPacket(p, !wait);
    }

    /**
     * handle response message from connected usb device
     * @param body  :   reference to packet body
     */
    private void handleResponse(ByteBuffer body) {
        // A response carries the responder's sequence first, then ours. The listener is notified
        // before the ack is sent.
        int sequence = body.getInt();
        int requestSequence = body.getInt();
        listener.onAck(requestSequence);
        sendAck(requestSequence, sequence);
    }

    /**
     * send sync request response.
     *
     * @param requestSequence : sequence number of requester  that start from 0
     * @param responseSequence : response sequence number that start from 0
     */
    private void sendAck(int requestSequence, int responseSequence) {
        Packet p = obtainPacket();
        ByteBuffer body = p.getBuffer();
        p.seekBody();
        // Ack body is group 1, subtype 1, then the response sequence before the request sequence,
        // the reverse of the parameter order.
        body.putShort((short) 1); // message is sync  message
        body.putShort((short) 1); // message subtype
        body.putInt(responseSequence);
        body.putInt(requestSequence); // cross-referenced sequence
        ((Buffer) body).flip();
        p.updateBodySize();
        sendPacket(p, true);
    }

    private void handleCompletion(ByteBuffer body) {
        // Only the request sequence is used; it selects the latch to release.
        body.getInt(); // response sequence
        int requestSequence =body.getInt();
        completeTimer(requestSequence);
    }

}
