/*
 * Represents one multiplexed session on the USB transport: enqueue queues incoming packets, read
 * drains them and copies bytes across packet boundaries, and write hands data straight to the
 * SessionManager. A close takes effect once, records a reason and tells the transport. It wakes a
 * blocked reader through a sentinel packet and a blocked writer through the write-done signal.
 * Flow control calls onQueueFull when more than ten packets pile up and onQueueDrained when a
 * later read leaves fewer than ten.
 */
package com.dornero.uvs.core.transport;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbSocket {
    private SessionManager transport;
    private int sessionId = 0;
    private int timeoutMs = 0;
    private int queueLimit = 0;
    private int type = 0;

    private short targetId = -1;

    private BlockingQueue<Packet> queue;
    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * A single instance shared by every socket and never released; only its identity matters.
     */
    private static final Packet closeSentinel = new Packet(null, 0);

    private SocketListener listener;

    public interface SocketListener {

        void onQueueFull(UsbSocket socket);

        void onQueueDrained(UsbSocket socket);
    }

    private enum CloseReason {
        UNKNOWN("UNKNOWN"),
        BY_ME("BY ME"),
        RESET("RESET"),
        SHUTDOWN("SHUTDOWN"),
        BY_PEER("BY PEER"),
        IO_EXCEPTION("IO EXCEPTION");

        String message;

        CloseReason(String msg) {
            this.message = msg;
        }
    }

    public UsbSocket(SessionManager transport, int sessionId, int type, short targetId, SocketListener listener) {
        this.transport = transport;
        this.sessionId = sessionId;
        this.type = type;
        this.targetId = targetId;
        this.listener = listener;
        queue = new LinkedBlockingQueue<Packet>();
    }

    public short getTargetId() {
        return targetId;
    }

    public void close() {
        closeWith(true, CloseReason.BY_ME);
    }

    private CloseReason closeReason = CloseReason.UNKNOWN;

    /**
     * compareAndSet lets only the first close record its reason and notify the transport. closed
     * is set before the sentinel is queued, so reads after that fail in throwIfClosed.
     */
    private void closeWith(boolean notifyToPeer, CloseReason reason) {
        if (closed.compareAndSet(false, true)) {
            closeReason = reason;
            transport.closeSocket(this, notifyToPeer);
            queue.offer(closeSentinel); // for notifying close to this' read call;
        }

        // wakes a writer blocked in waitForWrite so it can see the closed state
        signalWriteDone();
    }

    /**
     * Closes caused by the peer, a shutdown, an I/O error or a reset skip notifying the peer,
     * unlike close.
     */
    protected void onPeerClose() {
        closeWith(false, CloseReason.BY_PEER);
    }

    protected void onShutdown() {
        closeWith(false, CloseReason.SHUTDOWN);
    }

    protected void onIoError() {
        closeWith(false, CloseReason.IO_EXCEPTION);
    }

    protected void onReset() {
        closeWith(false, CloseReason.RESET);
    }

    protected void throwIfClosed() throws IOException {
        if (closed.get()) {
            throw new IOException("socket was CLOSED :  reason " + closeReason);
        }
    }

    /****************************
     *   WRITE DONE SIGNALING   *
     ****************************/
    private final Object writeLock = new Object();
    /**
     * markWriting sets this flag, waitForWrite blocks while it is set, and signalWriteDone clears
     * it and wakes one waiter; a signal with no prior mark is ignored.
     */
    private boolean writeWaiting = false;

    protected void markWriting() {
        synchronized (writeLock) {
            writeWaiting = true;
        }
    }

    protected void signalWriteDone() {
        synchronized (writeLock) {
            if (!writeWaiting) {
                return;
            }
            writeWaiting = false;
            writeLock.notify();
        }
    }

    protected void waitForWrite() throws IOException {
        synchronized (writeLock) {
            while (writeWaiting) {
                try {
                    writeLock.wait();
                } catch (InterruptedException e) {
                    throw new IOException("IOException by waitForWrite (socket session id : " + sessionId + ")");
                }
            }
        }
    }

    private Packet currentPacket;

    /**
     * returns the current packet to the buffer pool
     * and returns the packets remaining in the queue to the pool
     */
    protected void releaseBuffers() {
        // Any unread remainder of a partly consumed packet is discarded here.
        if (currentPacket != null) {
            currentPacket.release();
            currentPacket = null;
        }

        Packet p;
        while ((p = queue.poll()) != null) {
            if (p != closeSentinel) {
                p.release();
            }
        }
    }

    /*--------------   flags stuff things    ------------------------------------------*/
    public int getSessionId() {
        return sessionId;
    }

    public int getQueueLimit() {
        return queueLimit;
    }

    public void setTimeout(int timeout) {
        // timeout of this socket's IO operation
        // timeout value <= 0 means "infinite"
        timeoutMs = timeout;
    }

    public void setQueueLimit(int limit) {
        queueLimit = limit;
    }

    /**
     * The queue itself is unbounded; the threshold only raises a signal. With 11 packets already
     * queued, the next call fires onQueueFull, and throttled keeps later calls quiet until read
     * reports the drain.
     */
    public void enqueue(Packet packet) throws IOException {
        if (listener != null && queue.size() > 10) {
            // Locking the listener makes the throttled check-and-set and its callback atomic with
            // respect to the drain path in read.
            synchronized (listener) {
                if (throttled.get() == false) {
                    throttled.set(true);
                    listener.onQueueFull(this);
                }
            }
        }
        queue.offer(packet);
    }

    /**
     * Blocks until exactly length bytes are copied. It returns fewer, possibly 0, only when a
     * positive timeout expires, and it throws once the socket is closed.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Computed even when timeoutMs <= 0, in which case it is never checked.
        long endT = System.currentTimeMillis() + timeoutMs;
        boolean bTimeout = false;
        int copied = 0;

        throwIfClosed();

        while (copied < length) {
            throwIfClosed();

            if ((timeoutMs > 0) && (System.currentTimeMillis() >= endT)) {
                bTimeout = true;
                break;
            }

            try {
                // 1. check buffer is filled or not
                // 2. check out packet from queue
                // 3. copy data

                if (currentPacket == null) {
                    // Polls in 100 ms steps so that a close or an expired timeout is noticed even
                    // when no data arrives.
                    Packet p = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (p == null) {
                        continue;
                    }

                    // The sentinel is consumed here; closed is already set, so later reads throw
                    // from throwIfClosed.
                    if (p == closeSentinel) {
                        throw new IOException(closeReason.message);
                    }

                    currentPacket = p;
                    currentPacket.seekBody();
                }

                ByteBuffer buff = currentPacket.getBuffer();
                final int remain = buff.remaining();
                final int needed = length - copied;
                // A packet can span reads: with 80 bytes left and 50 needed, 50 are copied, and
                // the packet stays current with 30 bytes for the next call.
                final int transfer = Math.min(remain, needed);
                // - copy target buffer
                System.arraycopy(buff.array(), buff.arrayOffset() + buff.position(), buffer, offset + copied, transfer);
                ((Buffer) buff).position(buff.position() + transfer);
                copied += transfer;
                // - check packet
                if (buff.remaining() <= 0) {
                    currentPacket.release();
                    currentPacket = null;
                }
            } catch (InterruptedException e) {
                throw new IOException("read fail < " + e);
            }

        }

        if (bTimeout) {
            Log.w("UsbSocket", "read timeout : " + timeoutMs + " ms");
        }

        bytesRead += copied;

        // The drain is reported only while a full-queue notice is outstanding.
        if (listener != null && queue.size() < 10) {
            synchronized (listener) {
                if (throttled.get()) {
                    throttled.set(false);
                    listener.onQueueDrained(this);
                }
            }
        }

        return copied;
    }

    private long bytesRead = 0;

    public int write(byte[] buffer, int offset, int length) throws IOException {
        final int result;
        result = transport.write(this, buffer, offset, length);
        // Counts the requested length, not the returned result.
        bytesWritten += length;
        return result;
    }

    private long bytesWritten = 0;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UsbSocket=[");
        sb.append("t.id=").append(targetId);
        sb.append(",s.id").append("=").append(sessionId);
        sb.append(",t.o").append("=").append(timeoutMs);
        sb.append(",s.l").append("=").append(queueLimit);
        sb.append(",type").append("=").append(RoleNames.roleName(type));
        sb.append(",stat").append("={").append(describeStats()).append("}");
        sb.append("]");
        return sb.toString();
    }

    public String describeStats() {
        StringBuilder sb = new StringBuilder();
        // Integer division truncates to whole KiB, so 1500 bytes shows as 1K.
        sb.append("W: ").append(bytesWritten / 1024L).append("K");
        sb.append(", R: ").append(bytesRead / 1024L).append("K");
        // " || " shows that a writer is marked as waiting, and " > " that none is.
        sb.append(", (").append(writeWaiting ? " || " : " > ").append(")");
        return sb.toString();
    }

    private AtomicBoolean throttled = new AtomicBoolean(false);
}
