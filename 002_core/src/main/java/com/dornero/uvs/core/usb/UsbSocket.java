/*
 * Holds one session's incoming byte stream on the USB link, together with its close and write
 * state. The session manager feeds received packets through enqueue, and read copies bytes out of
 * them packet by packet, releasing each packet once it is drained. A close from either side takes
 * effect once through markClosed, which notifies the session manager and queues a sentinel packet
 * so that a blocked read ends. More than 10 queued packets pause input through the listener, and
 * read resumes input when the queue falls below 10. beginWrite, endWrite and waitForWrite let a
 * caller block until a pending write is ended.
 */
package com.dornero.uvs.core.usb;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  - Parsing 되어 전달될 메시지 패킷의 세션 단위
 *  - 실제 사용되는 소캣 개념
 */
public class UsbSocket {

    // flag상태를 위한 객체
    private enum SocketStatus {
        UNKNOWN("UNKNOWN"),
        BY_ME("BY ME"),
        RESET("RESET"),
        SHUTDOWN("SHUTDOWN"),
        BY_PEER("BY PEER"),
        IO_EXCEPTION("IO EXCEPTION");

        /**
         * The label becomes the message of the IOException that read throws when it reaches the
         * close sentinel.
         */
        String label;

        SocketStatus(String label) {
            this.label = label;
        }
    }

    public interface SocketListener {

        void onPause(UsbSocket socket);
        void onResume(UsbSocket socket);
    }

    private SessionManager server;
    private SocketListener listener;

    private BlockingQueue<Packet> queue;

    private int sessionId = 0;
    private int timeout = 0;
    private int limit = 0;
    private int type = 0;

    private short targetId = -1;

    /**
     * Set once by markClosed; closeReason has meaning only after this is true.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    private SocketStatus closeReason = SocketStatus.UNKNOWN;

    private final Object lock = new Object();
    /**
     * Guarded by lock; endWrite clears it and wakes one waiter.
     */
    private boolean writePending = false;

    /**
     * Keeps onPause and onResume alternating: each fires only when this flag changes.
     */
    private AtomicBoolean throttled = new AtomicBoolean(false);

    private Packet currentPacket;

	/**
	 * Shared marker that release never releases and that read turns into an IOException.
	 */
	private static final Packet closePacket = new Packet(null, 0);

    // for debugging
	private long bytesRead = 0;
	private long bytesWritten = 0;

	public UsbSocket(SessionManager server, int id, int type, short targetId, SocketListener listener) {
		this.server = server;
		this.sessionId = id;
		this.type = type;
        this.targetId = targetId;
        this.listener = listener;

		queue = new LinkedBlockingQueue<Packet>();
	}

    public short getTargetId() {
        return targetId;
    }

    public void close() {
		markClosed(true, SocketStatus.BY_ME);
	}

	private void markClosed(boolean sendClose, SocketStatus reason) {

		// compareAndSet lets only the first close notify the server and queue the sentinel; later
		// calls still run endWrite.
		if (closed.compareAndSet(false, true)) {
			this.closeReason = reason;
			server.closeSocket(this, sendClose);
			queue.offer(closePacket);
		}
		// Closing wakes any thread in waitForWrite, so it is not left waiting for a write after
		// the socket is closed.
		this.endWrite();
	}

	protected void onPeerClosed() {
    	this.markClosed(false, SocketStatus.BY_PEER);
    }

	protected void onShutdown() {
    	this.markClosed(false, SocketStatus.SHUTDOWN);
    }

    protected void onIoException() {
        this.markClosed(false, SocketStatus.IO_EXCEPTION);
    }

    protected void onReset() {
        this.markClosed(false, SocketStatus.RESET);
    }

    // Called from read method with check
    protected void checkOpen() throws IOException {
		// Once the socket is closed, this throws even if data packets are still queued, so read
		// stops at its next check.
		if (closed.get()) {
            // socket close state
            throw new IOException("socket was CLOSED :  reason " + closeReason);
        }
	}

    protected void beginWrite() {
    	synchronized (lock) {
            this.writePending = true;
		}
    }

    protected void endWrite() {
        synchronized (lock) {
            if (this.writePending) {
                // do wake up
                this.writePending = false;
                lock.notify();
            }
        }
    }

    // blocks while a write is pending
    protected void waitForWrite() throws IOException {
        synchronized (lock) {
            // Loops so that a wakeup ends the wait only once writePending is actually false.
            while (writePending) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new IOException("IOException by waitForWrite " + "(socket session id : " + sessionId + ")");
                }
            }
        }
    }

    /**
     * Releases the partly read packet and every queued packet except the sentinel.
     */
    protected void release() {
		if (currentPacket != null) {
			currentPacket.release();
			currentPacket = null;
		}
		// 쌓아 놓은 패킷 클리어
		Packet pkt;
		while ((pkt = queue.poll()) != null) {
			if (pkt != closePacket) {
				pkt.release();
			}
		}
	}

    public int getSessionId() {
        return sessionId;
    }

    public int getLimit() {
		return limit;
	}

    public void setTimeout(int ms) {
        timeout = ms;
    }

    public void setLimit(int value) {
        limit = value;
    }

	/**
	 * The size is checked before adding: when the queue already holds 11 packets, the next enqueue
	 * pauses input, and that packet is still queued.
	 */
	public void enqueue(Packet pkt) {
		// 누적된패킷의 사이즈가 10이 넘을경우 입력을 일시 중지
		if (listener != null && queue.size() > 10) {
			synchronized (listener) {
				if (!throttled.get()) {
					throttled.set(true);
					listener.onPause(this);
				}
			}
		}

		queue.offer(pkt);
	}

	/**
	 * Copies up to expected bytes and returns the count, which is below expected only when the
	 * timeout runs out; a closed socket throws instead, and an expected of 0 returns 0 at once.
	 */
	public int read(byte[] buffer, int offset, int expected) throws IOException { // setTimeout, setLimit

		int received = 0;
		// A timeout of 0 turns the time limit off, since the check requires timeout > 0.
		long to = System.currentTimeMillis() + timeout;

		this.checkOpen();
		while (received < expected) {
			this.checkOpen();
			if (timeout > 0 && System.currentTimeMillis() >= to) {
                Log.w("UsbSocket", "read timeout : " + timeout + " ms");
				break;
			}
			try {
				if (currentPacket == null) {
					// poll in 100 ms steps so the timeout and close state are checked again
					Packet next = queue.poll(100, TimeUnit.MILLISECONDS);
					if (next == null) {
						continue;
					} else if (next == closePacket) {
						// Reaching the sentinel means the socket was closed, and the close
						// reason's label becomes the message.
						throw new IOException(closeReason.label);
					}
					currentPacket = next;
					currentPacket.seekBody();
				}

				ByteBuffer buf = currentPacket.getBuffer();
				// Copies what the packet has left, capped at what is still wanted: with 100
				// expected and 60 left, 60 are copied, the packet is released, and the next packet
				// supplies the rest.
				int copylen = Math.min(buf.remaining(), expected - received);
				System.arraycopy(buf.array(), buf.arrayOffset() + buf.position(), buffer, offset + received, copylen);
				((Buffer) buf).position(buf.position() + copylen);
				received += copylen;

				if (buf.remaining() > 0) {
					// pending current
				} else {
					// exhausted, release packet
					currentPacket.release();
					currentPacket = null;
				}

			} catch (InterruptedException e) {
				throw new IOException("read fail < " + e);
			}
		}

		bytesRead += received;

        // resume input once the queue has drained below 10 packets
		if (listener != null && queue.size() < 10) {
			synchronized (listener) {
				if (throttled.get()) {
					throttled.set(false);
					listener.onResume(this);
				}
			}
		}

		return received;
	}

	public int write(byte[] buffer, int from, int length) throws IOException {
		// bytesWritten adds the requested length.
		int written =  server.write(this, buffer, from, length);
		bytesWritten += length;
		return written;
	}
	
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UsbSocket=[");
        sb.append("t.id=").append(targetId);
        sb.append(",s.id=").append(sessionId);
        sb.append(",t.o=").append(timeout);
        sb.append(",s.l=").append(limit);
        sb.append(",type=").append(Role.roleName(type));
        sb.append(",stat={").append(getStats()).append("}");
        sb.append("]");
        return sb.toString();
	}
	/**
	 * Byte totals are shown in whole kilobytes by integer division, so 1500 bytes appears as 1K; "
	 * || " marks a pending write.
	 */
	public String getStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("W: ").append(bytesWritten / 1024).append("K");
        sb.append(", R: ").append(bytesRead / 1024).append("K");
        sb.append(", (").append((writePending?" || ":" > ")).append(")");
        return sb.toString();
	}
}
