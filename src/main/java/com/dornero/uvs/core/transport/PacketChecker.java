/*
 * Tracks packet sequence numbers for one transport link, reorders inbound packets and keeps sent
 * packets until they can be retransmitted. `receive` drops or defers packets from other
 * transaction ids, then passes each packet's ACK/NACK to `processAck`. It then either delivers the
 * packet in order or parks it in `ReorderBuffer` until the gap before it closes. `prepare` stamps
 * outgoing packets with the next expected sequence, and `addSent` stores them in `SentPacketPool`
 * so a NACK can pull them back out for resending. `reset` zeroes all of this whenever the
 * transaction id changes or `restart` runs.
 */
package com.dornero.uvs.core.transport;

import android.util.Log;
import android.util.LongSparseArray;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

public class PacketChecker implements TimerThread.TimeoutListener {

    /**
     * `deliver` gets packets in sequence order with `sync` true; system-type packets also go
     * through `deliver` with `sync` false as soon as they are buffered. `accept` gets everything
     * not delivered as data: old-transaction, dummy and duplicate packets, plus buffered system
     * packets when they are drained.
     */
    public interface Receiver {
        void deliver(Packet packet, boolean sync) throws ShutdownException, InterruptedException;
        void accept(Packet packet);
    }

    /**
     * Scratch list filled by `drainFrom` and emptied within the same `receive` call, so it holds
     * nothing between calls.
     */
    private LinkedList<Packet> outOfOrder = new LinkedList<Packet>();

    private ReorderBuffer reorderBuffer = new ReorderBuffer();
    private SentPacketPool sentPool = new SentPacketPool();
    /**
     * Last sequence delivered in order. It is an `AtomicLong` because `prepare` reads it without
     * taking the checker's lock.
     */
    private AtomicLong lastReceivedSeq = new AtomicLong(0);

    private TransportParams config;
    private TimerThread ackTimer = new TimerThread(this);
    private Listener listener;

    /**
     * Packets with a higher tid make `receive` return false so the caller can retry them; packets
     * with a lower tid are accepted as old.
     */
    private short transactionId = 1;

    public interface Listener {
        void onResend(Packet packet);
        void onGap(long firstMissing, long lastMissing);
        void onStall();
        void onRecovered();
        void onTimeoutEvent();
    }

    public PacketChecker(Listener listener, TransportParams config) {
        this.listener = listener;
        this.config = config;
        reset();
    }

    public synchronized void pause() {
        ackTimer.startAndWait();
    }

    public synchronized void restart() {
        ackTimer.stopAndWait();
        reset();
    }

    /**
     * Releases every packet held in the sent pool, the reorder buffer and the scratch list, then
     * zeroes the gap, ACK and stall tracking; sequence counting restarts from 0.
     */
    private synchronized void reset() {
        sentPool.clear();
        ackTimer.cancelAll();
        reorderBuffer.clear();
        while( true ) {
            Packet packet = outOfOrder.pollFirst();
            if( packet == null )
                break;
            packet.release();
        }
        gapPending = false;
        highestSeq = 0;
        ackStartTime = 0;
        lastResendTime = 0;

        lastReceivedSeq.set(0);
        stalled = false;
        stallStartTime = 0;
    }

    public synchronized void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
        reset();
    }

    /**
     * Monotonic milliseconds; the retransmit interval and the 500 stall limit are compared against
     * differences of this value.
     */
    private long now() {
        return System.nanoTime() / (1000 * 1000);
    }

    /**
     * 데이터 전송 모니터링 (Watchdog)
     */
    private long ackStartTime = 0;
    /**
     * 연속된 재전송 패킷에 대한 중복 전송방지
     */
    private long lastResendTime = 0;
    /**
     * 가장 높은 Sequence Number (마지막 수신 패킷)
     */
    private long highestSeq = 0;
    /**
     * Failure 상태 : 연속 실패 후 복구되었을 때 이를 통보하기 위함
     */
    private boolean stalled = false;
    private long stallStartTime = 0;

    /**
     * The packet is taken out of the pool before `onResend`, so a second NACK for the same seq
     * logs "NOT FOUND" unless the packet has been passed to `addSent` again.
     */
    private void retransmit(long seq) {
        Packet packet = sentPool.remove(seq);
        if( packet != null ) {
            packet.markRetransmit();
            packet.setPriority(Packet.PRIORITY_HIGH);
            if( packet.getTxCount() == config.getEncodeCount() )
                packet.encrypt(config.getSeed());
            listener.onResend(packet);
        } else{
            Log.e("usb-trans.check", "checkAck : NACK seq " + seq + " was NOT FOUND");
        }
    }

    /**
     * 수신한 ACK에 연속된 경우 (2회 이상)
     * ACK Number가 더 작은 경우 :
     */
    private void processAck(long ack, boolean nack) {
        // A plain ACK carries the next sequence the peer wants, so everything up to `ack - 1` is
        // acknowledged; a stall, if flagged, is cleared and `onRecovered` fires once.
        if( nack == false)  {
            sentPool.acknowledge(ack-1);
            if( stalled ) {
                stalled = false;
                listener.onRecovered();
            }
            return;
        }
        // NACK for a sequence higher than any seen before: restart both timers and resend at once.
        // Example: `highestSeq` 5, NACK 7 gives `highestSeq` 7 and an immediate resend of 7.
        if( ack > highestSeq ) {
            ackStartTime = lastResendTime = now();
            highestSeq = ack;
            retransmit(highestSeq);
        }
        else if( ack == highestSeq ) {
            // Repeated NACK for the same seq resends at most once per retransmit interval. If it
            // persists more than 500 ms after the first NACK, `onStall` fires once. Example,
            // interval 100 with the first NACK at t=1000: t=1050 no resend, t=1120 resend, t=1510
            // stall.
            long now = now();
            if( now - lastResendTime > config.getRetransInterval() ) {
                lastResendTime = now;
                retransmit(highestSeq);
            }
            if( now - ackStartTime > 500 && stalled == false ) {
                stalled = true;
                stallStartTime = now();
                listener.onStall();
            }
        }
        else {
            Log.e("usb-trans.check", "checkAck : ???????????????????????? " );
        }
    }

    @Override
    public void onTimeout(int id) {
        // This timer is armed with the reset timeout only while a gap is open, so firing means the
        // gap was not filled in time.
        if( TIMER_ACK == id ) {
            listener.onTimeoutEvent();
        }
    }

    public void setConfig(TransportParams config) {
        this.config = config;
    }

    private static final int TIMER_ACK = 1;
    private boolean gapPending = false;

    /**
     * Returns false only for packets from a newer transaction; the packet is not consumed in that
     * case.
     */
    public synchronized boolean receive(Packet packet, Receiver receiver) throws ShutdownException, InterruptedException {
        long seq = packet.getSeq();
        long ack = packet.getAck();
        boolean nack = packet.isNack();
        short tid = packet.getTid();
        if( tid > transactionId ) {
            Log.e("usb-trans.check", "check : different Transaction ID - current " + transactionId+ " -> " + tid );
            Log.e("usb-trans.check", "check : process later");
            return false;
        }
        else if( tid < transactionId ) {
            Log.e("usb-trans.check", "check : OLD packet - " + packet);
            receiver.accept(packet);
            return true;
        }
        // Last in-order seq; the sequence wanted next is `expected + 1`.
        long expected = lastReceivedSeq.get();
        // ACK/NACK information is used from every current-transaction packet, including dummy and
        // duplicate ones.
        processAck(ack, nack);
        if( packet.isDummy() ) {
            receiver.accept(packet);
            return true;
        }
        if( seq <= expected ) {
            receiver.accept(packet);
            return true;
        }
        // While a gap is open, newer packets only go into the buffer. A contiguous run is released
        // once the buffer's lowest seq is `expected + 1`. Example: expected 4, buffer 6,7; packet
        // 5 arrives, 5,6,7 are drained and `lastReceivedSeq` becomes 7.
        if( gapPending == true ) {
            reorderBuffer.insert(packet, receiver);
            // The buffer cannot be empty here: `insert` either added the packet or found the same
            // seq already buffered.
            if( reorderBuffer.hasSeq(expected+1) == false )
                return true;
            if( outOfOrder.isEmpty() == false )
                Log.e("usb-trans.check", "check : ERROR !!!!!!!!!!!!!!!!!!! " + outOfOrder);
            long currentSeq = reorderBuffer.drainFrom(expected + 1, outOfOrder);
            lastReceivedSeq.set(currentSeq);
            if( outOfOrder.isEmpty() == false ) {
                // The loop ends when `removeFirst` throws on the empty list. System packets were
                // already delivered at insert time, so they are only accepted here.
                try {
                    while (true) {
                        Packet prev = outOfOrder.removeFirst();
                        if (prev.isSystemType() == false )
                            receiver.deliver(prev, true);
                        else
                            receiver.accept(prev);
                    }
                } catch (NoSuchElementException ignored) {
                }
            }
            // The gap timer restarts from zero; the gap flag clears only when nothing is left
            // buffered.
            ackTimer.cancelMessage(TIMER_ACK);
            if (reorderBuffer.isEmpty())
                gapPending = false;
            else
                ackTimer.scheduleMessage(TIMER_ACK, config.getResetTimeout());
            return true;
        }
        /**
         * 신규 일경우
         */
        boolean extended = false;
        // Packet skipped ahead: buffer it and report the missing range. Example: expected 4, seq 8
        // calls `onGap(5, 7)` and arms the gap timer.
        if( expected + 1 < seq ) {
            gapPending = true;
            extended = true;
            reorderBuffer.insert(packet, receiver);
            listener.onGap(expected + 1, seq - 1);
        }
        else {
            // If `deliver` throws, `lastReceivedSeq` is not advanced.
            receiver.deliver(packet, true);
            lastReceivedSeq.set(seq);
        }
        if( extended )
            ackTimer.scheduleMessage(TIMER_ACK, config.getResetTimeout());
        return true;
    }

    public void prepare(Packet packet) {
        // While a gap is open, the stamped value is the first missing seq, with `gapPending` as
        // the flag.
        packet.setAck(lastReceivedSeq.get()+1, gapPending);
    }

    public void addSent(Packet packet) {
        sentPool.add(packet);
    }

    private static class SentPacketPool {
        private LongSparseArray<Packet> packets = new LongSparseArray<Packet>();
        public SentPacketPool() {
        }

        /**
         * Packets with seq at or below `ackedUpTo` are released on `add` instead of stored.
         */
        private long ackedUpTo = 0;
        private long highestSent = 0;

        public synchronized void add(Packet packet) {
            long seq = packet.getSeq();
            if( highestSent < seq )
                highestSent = seq;
            if( seq <= ackedUpTo )
                packet.release();
            else
                packets.append(seq, packet);
        }

        public synchronized Packet remove(long seq) {
            Packet packet = packets.get(seq);
            if( packet == null )
                return null;
            packets.remove(seq);
            return packet;
        }

        /**
         * Ignores ACKs past the highest sent seq and does nothing while fewer than 10 packets are
         * held. Index 0 is always the lowest key, so release proceeds upward. Example: pool 3..12,
         * ack 8 releases 3..8 and keeps 9..12.
         */
        public synchronized void acknowledge(long ack) {
            if( ack > highestSent )
                return;
            if( packets.size() < 10 )
                return;
            ackedUpTo = ack;
            while( packets.size() > 0 ) {
                long key = packets.keyAt(0);
                if( key > ack )
                    break;
                Packet packet = packets.valueAt(0);
                packets.removeAt(0);
                packet.release();
            }
        }

        public synchronized void clear() {
            while( packets.size() > 0 ) {
                Packet packet = packets.valueAt(0);
                packets.removeAt(0);
                packet.release();
            }
            ackedUpTo = 0;
            highestSent = 0;
        }

        @Override
        public synchronized String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("SentPacketPool=[");
            for( int i = 0 ; i < packets.size() ; i++ ) {
                Packet packet = packets.valueAt(i);
                builder.append(" ");
                builder.append(packet.getSeq());
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Holds out-of-order packets sorted by ascending seq, at most one per seq.
     */
    private static class ReorderBuffer {
        private Comparator<Packet> seqComparator = new Comparator<Packet>() {
            @Override
            public int compare(Packet lhs, Packet rhs) {
                return compareBySeq(lhs, rhs);
            }

            public int compareBySeq(Packet first, Packet second) {
                long firstSeq = first.getSeq();
                long secondSeq = second.getSeq();
                if(firstSeq < secondSeq) {
                    return -1;
                }

                if(firstSeq == secondSeq) {
                    return 0;
                }

                return 1;
            }
        };

        private LinkedList<Packet> packets = new LinkedList<Packet>();

        public ReorderBuffer() {
        }

        public void clear() {
            while( true ) {
                Packet packet = packets.pollFirst();
                if( packet == null )
                    break;
                packet.release();
            }
        }

        public boolean isEmpty() {
            return packets.isEmpty();
        }

        /**
         * Checks only the head, which is the lowest seq; `getFirst` throws if the buffer is empty.
         */
        public boolean hasSeq(long seq) {
            Packet packet = packets.getFirst();
            if( packet.getSeq() == seq )
                return true;
            return false;
        }

        /**
         * Moves the contiguous run starting at `seq` and returns its last seq. Example: `seq` 5,
         * buffer 5,6,7,9 moves 5,6,7 and returns 7.
         */
        public long drainFrom(long seq, LinkedList<Packet> list) {
            long res = seq;
            while( packets.size() > 0 ) {
                Packet packet = packets.getFirst();
                if( packet.getSeq() != seq )
                    break;
                packets.removeFirst();
                list.addLast(packet);
                res = seq;
                seq++;
            }
            return res;
        }

        /**
         * A duplicate seq releases the new packet. Otherwise the packet is added and the whole
         * list re-sorted; system packets are delivered unsynced before being buffered.
         */
        private void insert(Packet packet, Receiver receiver) throws ShutdownException, InterruptedException {
            long newSeq = packet.getSeq();
            Iterator<Packet> iter = packets.iterator();
            while( iter.hasNext() ) {
                Packet pack = iter.next();
                long seq = pack.getSeq();
                if( seq == newSeq ) {
                    packet.release();
                    return;
                }
            }
            if( packet.isSystemType() )
                receiver.deliver(packet, false);
            packets.add(packet);
            Collections.sort(packets, seqComparator);
        }
    }
 }
