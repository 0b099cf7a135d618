/*
 * Keeps sequence order on one USB link: received packets reach the sink in order, and sent packets
 * are kept so they can be resent when asked for. checkPacket filters each incoming packet by
 * transaction ID and applies its ack or nack to the sent pool. It then forwards the packet in
 * order, holds it in the reorder buffer until a gap fills, or hands an already-seen one to
 * deliver. Outgoing packets get the next expected sequence and gap flag from stamp, and stay in
 * the pool through recordSent until acknowledged. reset runs on construction, resume and
 * transaction change, and releases every held packet and zeroes all counters.
 */
package com.dornero.uvs.core.usb;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

public class ReliableSender implements TimerThread.TimeoutListener {

    public static interface PacketSink {
        public void deliver(Packet packet);
        public void send(Packet packet, boolean block) throws UsbProtocolException, InterruptedException;
    }

    public static interface Callback {
        public void onNack(long from, long to);
        public void onAckPacket(Packet packet);
        public void onResume();
        public void onStall();
        public void onTick();
    }

    /**
     * Holds packets that arrived past a gap, sorted by ascending sequence so the head is the
     * lowest one waiting; it has no locking of its own and is only used from synchronized methods
     * of the outer class.
     */
    private static class ReorderBuffer {
        private LinkedList<Packet> queue = new LinkedList<Packet>();
        private Comparator<Packet> bySeq = new Comparator<Packet>() {
            @Override
            public int compare(Packet lhs, Packet rhs){
                long lhsSeq = lhs.getSeq();
                long rhsSeq = rhs.getSeq();
                // Compares explicitly rather than subtracting, because the difference of two long
                // sequences cannot be returned as an int.
                return (lhsSeq < rhsSeq)? -1 : (lhsSeq == rhsSeq)? 0: 1;
            }
        };

        public void clear(){
            Packet packet = null;
            while((packet = queue.pollFirst()) != null){
                packet.release();
            }
        }

        public boolean isEmpty(){
            return queue.isEmpty();
        }

        /**
         * Throws NoSuchElementException on an empty buffer; it is only called right after insert,
         * which leaves either the new packet or one with the same sequence queued.
         */
        public boolean isNextSeq(long expectedSeq){
            return queue.getFirst().getSeq() == expectedSeq;
        }

        /**
         * Moves the run of consecutive sequences starting at expectedSeq to the tail of out and
         * returns the last one moved, or expectedSeq itself when the head differs. Example: queue
         * [5,6,8] with expectedSeq 5 moves 5 and 6, leaves [8] and returns 6.
         */
        public long drainInOrder(long expectedSeq, LinkedList<Packet> out){
            long lastSeq = expectedSeq;
            while(queue.size() > 0){
                Packet packet = queue.getFirst();
                if(packet.getSeq() != expectedSeq){
                    break;
                }
                queue.removeFirst();
                out.addLast(packet);

                lastSeq = expectedSeq;
                ++expectedSeq;
            }
            return lastSeq;
        }

        /**
         * A sequence already queued makes the new packet be released and dropped, so each sequence
         * is held once. Simple packets are also sent right away without blocking, yet still queued
         * so they count toward closing the gap.
         */
        private void insert(Packet packet, PacketSink sink) throws UsbProtocolException, InterruptedException{
            long seq = packet.getSeq();
            for(Packet old : queue){
                if (old.getSeq() == seq) {
                    packet.release();
                    return;
                }
            }

            if(packet.isSimple()) {
                sink.send(packet, false);
            }

            queue.add(packet);
            Collections.sort(queue, bySeq);
        }
    }

    /**
     * Keeps sent packets by sequence so a nack can fetch one for resending; anything at or below
     * lowestAcked counts as acknowledged, and highestSent is the largest sequence recorded.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class SentPacketPool {
        private LongSparseArray<Packet> packets = new LongSparseArray<>();
        private long lowestAcked = 0;
        private long highestSent = 0;

        public synchronized void add(Packet packet){
            long seq = packet.getSeq();
            highestSent = (highestSent < seq)? seq : highestSent;

            // A packet already covered by an acknowledgement is released instead of stored.
            if(seq <= lowestAcked) {
                packet.release();
            } else {
                packets.append(seq, packet);
            }
        }

        public synchronized Packet remove(long seq){
            Packet packet = packets.get(seq);
            if (packet != null) {
                packets.remove(seq);
            }
            return packet;
        }

        public synchronized void acknowledgeUpTo(long seq){
            // Acks beyond the highest sent sequence are ignored, and nothing is pruned or marked
            // acknowledged until at least ten packets are held, so releases happen in batches.
            if (seq <= highestSent && packets.size() >= 10) {

                lowestAcked = seq;

                // Keys stay sorted, so index 0 is the oldest packet. Example: pool 3..14 with seq
                // 9 releases 3 through 9 and keeps 10 through 14.
                while(packets.size() > 0){
                    long key = packets.keyAt(0);
                    if(key > seq){
                        break;
                    }

                    Packet packet = packets.valueAt(0);
                    packets.removeAt(0);
                    packet.release();
                }
            }
        }

        public synchronized void clear(){
            while(packets.size() > 0){
                Packet packet = packets.valueAt(0);
                packets.removeAt(0);
                packet.release();
            }
            lowestAcked = 0;
            highestSent = 0;
        }

        @Override
        public synchronized String toString() {
            StringBuilder out = new StringBuilder("SentPacketPool=[");
            for(int i = 0, end = packets.size(); i < end; ++i){
                Packet p = packets.valueAt(i);
                out.append(" ").append(p.getSeq());
            }

            return out.append("]").toString();
        }
    }

    /**
     * Last sequence accepted in order; atomic because stamp reads it outside the lock.
     */
    private AtomicLong expectedSeq = new AtomicLong(0);
    /**
     * True while a gap is open and packets wait in the reorder buffer.
     */
    private boolean waitingForGap = false;
    private ReorderBuffer reorderBuffer = new ReorderBuffer();
    private TimerThread ackTimer = new TimerThread(this);
    private Callback callback;
    private Parameters config;

    private short transactionId = 1;

    private LinkedList<Packet> pendingPackets = new LinkedList<Packet>();

    private SentPacketPool sentPool = new SentPacketPool();
    /**
     * Sequence the peer last nacked; lastRecvTime is when it was first nacked and lastAckTime when
     * it was last resent, used for resend throttling and stall detection.
     */
    private long peerSeq = 0;
    private long lastRecvTime = 0;
    private long lastAckTime = 0;
    private boolean stalled = false;
    private long stallStartTime = 0;

    public ReliableSender(Callback callback, Parameters config)
    {
        this.callback = callback;
        this.config = config;
        reset();
    }


    public synchronized void startTimer(){ ackTimer.startTimer(); }

    public synchronized void resume(){
        ackTimer.stopTimer();
        reset();
    }

    private synchronized void reset(){
        sentPool.clear();

        ackTimer.cancelAll();

        reorderBuffer.clear();

        Packet packet;
        while((packet = pendingPackets.pollFirst()) != null){
            packet.release();
        }

        waitingForGap = false;
        peerSeq = 0;
        lastRecvTime = 0;
        lastAckTime = 0;
        expectedSeq.set(0);

        stalled = false;
        stallStartTime = 0;
    }

    public synchronized void setTransactionId(short transactionId){
        this.transactionId = transactionId;
        reset();
    }

    /**
     * Monotonic nanoTime keeps the stall and resend intervals immune to wall-clock changes.
     */
    private long nowMillis(){
        return System.nanoTime() / 1000000;
    }


    public void setConfig(Parameters config) {
        this.config = config;
    }




    /**
     * Returns false only for a packet from a newer transaction, which is left unconsumed; every
     * other path returns true after the packet went to send, deliver or the reorder buffer, or was
     * released as a duplicate.
     */
    public synchronized boolean checkPacket(Packet recvPkt, PacketSink sink) throws UsbProtocolException, InterruptedException{
        boolean result = false;

        final long recvSeq = recvPkt.getSeq();
        final long peerReceivedSeq = recvPkt.getAck();
        final boolean nack = recvPkt.isNotify();
        final short transactionId = recvPkt.getTid();

        //---------------------------------------------------------------------
        // Transaction ID 비교
        //---------------------------------------------------------------------
        if(transactionId > this.transactionId){
            // 현재 transaction ID보다 더 높으면 새로운 세션으로 인지. -> 보류
            Log.e("usb-trans.check", "check : different Transaction ID - current " + this.transactionId + " -> " + transactionId);
            Log.e("usb-trans.check", "check : process later");
            result = false;
        }else if(transactionId < this.transactionId){
            // 현재 transaction ID보다 낮으면 이전 세션으로 인지
            Log.e("usb-trans.check", "check : OLD packet - " + recvPkt);
            sink.deliver(recvPkt);
            result = true;
        }else{
            // Transaction ID 이 같으면 처리.
            final long oldSeq = expectedSeq.get();

            // The ack field is applied before the payload is judged, so acks and nacks carried by
            // resent or duplicate packets still count.
            onAck(peerReceivedSeq, nack);

            if(recvPkt.isDuplicate()){
                sink.deliver(recvPkt);
                result = true;
            }else if(recvSeq <= oldSeq) {
                // Old packet (재전송)
                sink.deliver(recvPkt);
                result = true;

            } else if(waitingForGap){
                // seq가 원래데로 들어온 것이 아닌 패킷이 들어왔을때, 이전 패킷이 reorder 되었을때 waitingForGap을 true로 두고. seq가 순서대로 들어오지 않는 패킷이면 reorderBuffer에 쌓음.

                reorderBuffer.insert(recvPkt, sink);

                // Progress needs the buffer head to be exactly the sequence after the last
                // in-order one. Example: expected 4, buffer [5,7]: 5 drains, expectedSeq becomes
                // 5, and 7 keeps the gap open.
                long oldExpectedSeq = oldSeq + 1;
                if(reorderBuffer.isNextSeq(oldExpectedSeq)){
                    if(pendingPackets.isEmpty() == false){
                        Log.e("usb-trans.check", "check : ERROR !!!!!!!!!!!!!!!!!!! " + pendingPackets);
                    }
                    long newSeq = reorderBuffer.drainInOrder(oldExpectedSeq, pendingPackets);
                    expectedSeq.set(newSeq);

                    Packet pkt;

                    // Non-simple packets are sent now with blocking; simple ones were already sent
                    // on insert, so here they only go to deliver.
                    while (pendingPackets.isEmpty() == false) {
                        try {
                            pkt = pendingPackets.removeFirst();
                            if(pkt.isSimple() == false) {
                                sink.send(pkt, true);
                            }else{
                                sink.deliver(pkt);
                            }
                        } catch(NoSuchElementException e){
                            break;
                        }
                    }

                    // The reorder timeout restarts after each step forward and stays armed only
                    // while packets remain behind a further gap.
                    ackTimer.cancel(1);
                    if(reorderBuffer.isEmpty()){
                        waitingForGap = false;
                    }else {
                        ackTimer.schedule(1, config.getResetTimeout());
                    }
                    result = true;
                }else {
                    result = true;
                }
            }else{
                result = true;
                // 새 패킷 처리

                if(recvSeq > oldSeq + 1){
                    // old + 1 <-------------------> recv : 중간 뭔가 누락된 경우

                    // recv 패킷을 먼저 queuing
                    waitingForGap = true;

                    reorderBuffer.insert(recvPkt, sink);
                    long expectedSeq = oldSeq+1;
                    // The nack range is inclusive: with expected 4 and packet 7 it asks for 5
                    // through 6.
                    callback.onNack(expectedSeq, recvSeq-1);
                    // expected-1까지만 ack를 보내도록 하는 timer를 돌려야 됨.
                }else{
                    // 새로운 패킷으로 인지(정상 처리)
                    sink.send(recvPkt, true);
                    // Reached only when recvSeq is exactly oldSeq + 1.
                    expectedSeq.set(recvSeq);
                }


                // Here waitingForGap can only be true if this packet just opened the gap, so the
                // reorder timeout starts.
                if(waitingForGap){
                    ackTimer.schedule(1, config.getResetTimeout());
                }
            }
        }
        return result;
    }

    /**
     * Advertises the next sequence this side expects, together with whether a gap is open.
     */
    public void stamp(Packet packet) {
        long expectedSeq = this.expectedSeq.get();
        packet.setAck(expectedSeq + 1, waitingForGap);
    }

    /**
     * peerReceivedSeq is the peer's next expected sequence: a plain ack frees everything below it
     * and ends a stall, while a nack names the sequence to resend.
     */
    private void onAck(long peerReceivedSeq, boolean nack) {
        if(nack == false){
            // No packet is NACK'd. it's ACK.
            sentPool.acknowledgeUpTo(peerReceivedSeq - 1);
            if(stalled == true){
                stalled = false;
                callback.onResume();
            }
        }else{
            // 요청 받은 seq 재전송

            if(peerReceivedSeq > peerSeq) {
                peerSeq = peerReceivedSeq;
                // A newly nacked sequence restarts both clocks and is resent at once.
                lastRecvTime = lastAckTime = nowMillis();
                // 새 packet (발신)
                retransmit(peerSeq);
            }else if(peerReceivedSeq == peerSeq){
                // 재 전송.
                long now = nowMillis();
                // Repeated nacks for the same sequence resend it at most once per retransmit
                // interval.
                if(now - lastAckTime > config.getRetransInterval()){
                    lastAckTime = now;
                    retransmit(peerSeq);
                }

                // A sequence still nacked over 500 ms after it was first asked for marks the link
                // stalled; onStall fires once until the next plain ack.
                if(now - lastRecvTime > 500 && stalled == false){
                    stalled = true;

                    stallStartTime = nowMillis();
                    callback.onStall();
                }
            }else{
                Log.e("usb-trans.check", "checkAck : ???????????????????????? ");
            }
        }
    }

    @Override
    public void onTimeout(int channel) {
        // Only channel 1 is scheduled here; other channels are ignored.
        switch(channel) {
            case 1: // Reset Timeout (reorder)
                callback.onTick();
                break;
        }
    }

    public void recordSent(Packet packet) {
        sentPool.add(packet);
    }

    /**
     * The packet leaves the pool, so a later nack for the same seq finds nothing unless it is
     * recorded again. Encryption happens only on the resend whose transmit count equals the
     * configured encode count.
     */
    private void retransmit(long seq) {
        Packet pkt = sentPool.remove(seq);
        if(pkt != null){
            pkt.incrementTransmitCount();
            pkt.setPriority(1);

            boolean encode = (pkt.getTransmitCount() == config.getEncodeCount());
            if(encode){
                pkt.encryptPacket(config.getSeed());
            }

            callback.onAckPacket(pkt);
        }else{
            Log.e("usb-trans.check", "checkAck : NACK seq " + seq + " was NOT FOUND");
        }
    }
}
