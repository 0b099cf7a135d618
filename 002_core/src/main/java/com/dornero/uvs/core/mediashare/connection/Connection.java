/*
 * Queues media buffers from producers and sends them over a Transport on a dedicated send thread,
 * framing each one with the packetizer chosen by setPacketization. handleBuffer stamps each buffer
 * with a sequence number and puts it in a priority queue. SendThread takes the head, writes one
 * chunk through the packetizer and puts the buffer back until it is empty. setPacketization must
 * run before handleBuffer, clearQueue or close, because it creates the queue and starts the
 * thread. A send error, or the interrupt from close, ends the thread, releases all queued buffers
 * and calls the listener's onClosed.
 */
package com.dornero.uvs.core.mediashare.connection;

import android.os.Looper;
import android.util.Log;

import com.dornero.uvs.core.mediashare.BufferConsumer;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.protocol.ProtocolException;
import com.dornero.uvs.core.transport.Transport;
import com.dornero.uvs.core.utils.CountDownGate;

import java.nio.ByteBuffer;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provide capability for packetize Buffer and transport it to wanted channel
 * using SendThread.
 */
public class Connection implements BufferConsumer {

	/**
	 * Static, so the numbers keep rising across every Connection in the process rather than
	 * restarting per instance.
	 */
	static final AtomicLong sequence = new AtomicLong();

	Transport socket;
	interface Packetizer {
		int write(MediaBuffer buf) throws ProtocolException;
	}

	/**
	 * Stays null until setPacketization; SendThread calls it once per chunk.
	 */
	Packetizer packetizer = null;
	Packetizer fallbackPacketizer = null;
	protected PriorityBlockingQueue<MediaBuffer> sendQueue;
	protected SendThread sendThread;
	/**
	 * Lets startThreads block until the send thread has begun running.
	 */
	CountDownGate clock = new CountDownGate();
	/**
	 * Cleared by close under the object lock, which handleBuffer also holds, so a buffer arriving
	 * after close is released instead of queued.
	 */
	private boolean running = true;

	private int defaultQueueSize = 20;
	private boolean debugCycle = false;
	// number of completed frames written by LongSeqPacketizer
	private int frameCount = 0;

	/**
	 * Opens the transport at once; the packetizers write to it directly from the send thread.
	 */
	public Connection(Transport sock) {
		sock.open();
		this.socket = sock;
	}

	public String toString() {
		return "Connection=[sock=" + socket + "]";
	}

	/**
	 * Codes 0 to 3 pick raw, 12-byte header (two variants) or 21-byte header framing; any other
	 * code throws before a thread starts. Each successful call creates a new queue and starts a
	 * new send thread.
	 */
	public void setPacketization(int packetization) {
		switch (packetization) {
		case 0:
			packetizer = new RawPacketizer();
			break;
		case 1:
			packetizer = new SeqFramePacketizer();
			break;
		case 2:
			packetizer = new SeqFrameAltPacketizer();
			break;
		case 3:
			packetizer = new LongSeqPacketizer();
			break;
		default:
			throw new IllegalArgumentException("unknown packetization "
					+ packetization);
		}

		// 100 is only the initial capacity: PriorityBlockingQueue grows without bound, so put
		// never blocks.
		startThreads(100);
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void close() {
		synchronized (this) {
			running = false;
		}
		// Interrupting makes a pending take throw InterruptedException, so the send thread drains
		// the queue and notifies the listener itself.
		sendThread.interrupt();
		//Avoid socket close in the UI thread
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				public void run() {
					socket.close();
				}
			}).start();
		} else {
			socket.close();
		}

		// The join is retried until it succeeds; an interrupt received while waiting is remembered
		// and restored afterwards so callers still see it.
		boolean wasInterrupted = false;
		while (true) {
			try {
				sendThread.join();
				break;
			} catch (InterruptedException e) {
				wasInterrupted = true;
			}
		}
		if (wasInterrupted) {
			Thread.currentThread().interrupt();
		}

	}

	protected void startThreads(int queueSize) {
		sendQueue = new PriorityBlockingQueue<MediaBuffer>(queueSize);

		sendThread = new SendThread();
		sendThread.start();
		clock.await();
	}

	// ---------------------------------------------------------
	class LongSeqPacketizer implements Packetizer {
		/**
		 * Starts at 1 and goes back to 1 when the increment overflows, so 0 and negative values
		 * are never sent.
		 */
		long seq = 0x01L;

		public LongSeqPacketizer() {

		}

		/**
		 * Writes a 21-byte big-endian header (marker 126, 16-bit flags, 16-bit size, 64-bit
		 * sequence, 64-bit timestamp) and then a chunk of at most 8171 bytes, so header and
		 * payload fit in 8192.
		 */
		public int write(MediaBuffer obj) throws ProtocolException {

			int size;
			byte type = obj.getType();
			short flag = 0;
			// Type 0 buffers carry audio info; bit 0x8000 marks an audio config buffer.
			if (type == 0) {
				boolean isConfig = obj.getAudioInfo().isConfig();
				flag |= (isConfig) ? 0x8000 : 0x0000;
			}
			ByteBuffer buf = obj.getBuffer();
			// When the chunk finishes the buffer, it gets 0x4000 and frameCount is incremented;
			// e.g. 20000 bytes go out as 8171, 8171 and then 3658 with the bit.
			if (buf.remaining() > 8192 - 21) {
				size = 8192 - 21;
			} else {
				frameCount++;
				size = buf.remaining();
				flag |= 0x4000;
			}
			if (type == 1) {
				flag |= 0x0100;
			}
			byte cycle = (type == 0) ? (byte) obj.getAudioInfo().getCycle()
					: 0;
			// With debugCycle on, the cycle steps through 0, 1 and 2 every 1000 frames; frameCount
			// 2500 gives 2.
			if (debugCycle) {
				cycle = (byte) ((frameCount / 1000) % 3);
			}
			// A negative byte ORed into the short flags would sign-extend over every high bit, so
			// -1 is sent as 3.
			if (cycle == -1) { cycle = 3; }
			flag |= cycle;
			long ts = obj.getTimestamp();
			// Shared by all packetizers, but only the send thread calls them.
			headerBuffer.clear();
			headerBuffer.put((byte) 126);
			headerBuffer.putShort(flag);
			headerBuffer.putShort((short) size);
			headerBuffer.putLong(seq);
			headerBuffer.putLong(ts);
			headerBuffer.flip();
			socket.writeFlush(headerBuffer.array(),
					headerBuffer.arrayOffset(), headerBuffer.limit(), false);

			seq++;
			if (seq < 0)
				seq = 1;

			// Only this chunk is written and the position moves past it, so the remaining bytes
			// are the unsent part for the next call.
			int pos = buf.position();
			socket.writeFlush(buf.array(), buf.arrayOffset() + pos, size, true);
			int pos2 = pos + size;
			buf.position(pos2);
			return size;
		}
	}


	/**
	 * Same 12-byte header layout and chunking as SeqFramePacketizer, with its own sequence
	 * counter.
	 */
	class SeqFrameAltPacketizer implements Packetizer {
		int seq = 0x01;

		public SeqFrameAltPacketizer() {

		}

		public int write(MediaBuffer obj) throws ProtocolException {

			int size;
			byte type = obj.getType();
			int ts = (int) obj.getTimestamp();
			ByteBuffer buf = obj.getBuffer();
			if (buf.remaining() <= 8192 - 12) {
				type |= 0x80;
				size = buf.remaining();

			} else {
				size = 8192 - 12;
			}
			headerBuffer.clear();
			headerBuffer.put((byte) 126);
			headerBuffer.put(type);
			headerBuffer.putShort((short) size);
			headerBuffer.putInt(seq);
			headerBuffer.putInt(ts);
			headerBuffer.flip();
			socket.writeFlush(headerBuffer.array(),
					headerBuffer.arrayOffset(), headerBuffer.limit(), false);

			seq++;
			if (seq < 0)
				seq = 1;

			int pos = buf.position();
			socket.writeFlush(buf.array(), buf.arrayOffset() + pos, size, true);
			int pos2 = pos + size;
			buf.position(pos2);
			return size;
		}
	}

	// ---------------------------------------------------------

	class SeqFramePacketizer implements Packetizer {
		int seq = 0x01;

		public SeqFramePacketizer() {

		}

		/**
		 * Writes a 12-byte big-endian header (marker 126, type byte, 16-bit size, 32-bit sequence,
		 * 32-bit timestamp) before each chunk of at most 8180 bytes.
		 */
		public int write(MediaBuffer obj) throws ProtocolException {

			int size;
			byte type = obj.getType();
			// Only the low 32 bits of the timestamp fit the header field.
			int ts = (int) obj.getTimestamp();
			ByteBuffer buf = obj.getBuffer();
			// Bit 0x80 on the type byte marks the chunk that finishes the buffer; 9000 bytes go
			// out as 8180 and then 820 with the bit set.
			if (buf.remaining() <= 8192 - 12) {
				type |= 0x80;
				size = buf.remaining();

			} else {
				size = 8192 - 12;
			}
			headerBuffer.clear();
			headerBuffer.put((byte) 126);
			headerBuffer.put(type);
			headerBuffer.putShort((short) size);
			headerBuffer.putInt(seq);
			headerBuffer.putInt(ts);
			headerBuffer.flip();
			socket.writeFlush(headerBuffer.array(),
					headerBuffer.arrayOffset(), headerBuffer.limit(), false);

			seq++;
			if (seq < 0)
				seq = 1;

			int pos = buf.position();
			socket.writeFlush(buf.array(), buf.arrayOffset() + pos, size, true);
			int pos2 = pos + size;
			buf.position(pos2);
			return size;
		}
	}

	// ---------------------------------------------------------

	class RawPacketizer implements Packetizer {
		/**
		 * Sends everything remaining in one write with no header or size limit, so the buffer is
		 * empty afterwards and the send thread releases it.
		 */
		public int write(MediaBuffer obj) throws ProtocolException {
			ByteBuffer buf = obj.getBuffer();
			int pos = buf.position();
			int size = buf.remaining();
			socket.writeFlush(buf.array(), buf.arrayOffset() + pos, size, true);
			buf.position(pos + size);
			return size;
		}
	}

	// ---------------------------------------------------------

	 public synchronized void handleBuffer(MediaBuffer obj) {
	 // Synchronized with close, so once running is cleared the buffer is released here and never
	 // queued.
	 if (!running) {
	 Log.e("Connection",
	 "-=-=-=-=-=-==============-----------------------");
	 Log.e("Connection",
	 "-=-=-=-=-=-==============-----------------------");
	 Log.e("Connection",
	 "-=-=-=-=-=-==============-----------------------");
	 Log.e("Connection",
	 "-=-=-=-=-=-==============-----------------------");
	 Log.e("Connection",
	 "-=-=-=-=-=-==============-----------------------");
	 obj.release();
	 return;
	 }
	
	 MediaBuffer mb = (MediaBuffer) obj;
	
	
	 mb.setSequence(sequence.getAndIncrement());
	 sendQueue.put(mb);
	
	 }

	/**
	 * obj is null when take itself was interrupted, so only a buffer actually held is released.
	 */
	private void handleFailure(final MediaBuffer tempBuffer) {
		Log.i("Connection", "onConnectionException, mConnectionListener ="
				+ this.listener);

		if (tempBuffer != null) {
			Log.i("Connection", "finish temp buffer ");
			tempBuffer.release();
		}
		cleanup();
	}

	/**
	 * After draining, onClosed is called and the listener cleared, so a second cleanup does not
	 * notify again.
	 */
	private void cleanup() {
		Log.i("Connection", "+ cleanup + " + this + ", q = " + sendQueue.size());
		while (true) {
			MediaBuffer mb = sendQueue.poll();
			if (mb == null) {
				break;
			}
			mb.release();
		}
		if (listener != null) {
			listener.onClosed(this);
			listener = null;
		}
	}

	ConnectionListener listener = null;

	public interface ConnectionListener {
		void onClosed(Connection c);
	}

	/**
	 * Releases pending buffers but leaves the connection and send thread running; the listener is
	 * not told.
	 */
	public void clearQueue() {
		while (true) {
			MediaBuffer mb = sendQueue.poll();
			if (mb == null)
				break;
			mb.release();
		}
	}

	private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(8192);

	protected class SendThread extends Thread {
		public void run() {
			// Releasing clock first unblocks startThreads.
			clock.release();
			// take() throws InterruptedException when the thread is interrupted, which leads to
			// handleFailure.
			while (true) {
				MediaBuffer obj = null;
				try {
					obj = sendQueue.take();
					// Inactive buffers are released without being written.
					if (!obj.isActive()) {
						Log.d("Connection", "DROP : " + obj);
						obj.release();
						continue;
					}
					obj.decrementPriority();
					packetizer.write(obj);
					// A buffer with bytes left goes back into the queue, so other buffers can be
					// taken between its chunks.
					if (obj.isEmpty()) {
						obj.release();
					} else {
						sendQueue.put(obj);
					}
				} catch (InterruptedException e) {
					Log.i("Connection",
							"Connection send thread InterruptedException: "
									+ e.toString());
					handleFailure(obj);
					break;
				} catch (ProtocolException e) {
					Log.i("Connection",
							"Connection send thread RFBException : "
									+ e.toString());
					handleFailure(obj);
					break;
				} catch (Exception e) {
					Log.i("Connection", "Connection send thread Exception: "
							+ Log.getStackTraceString(e));
					handleFailure(obj);
					break;
				}
			}
		}
	}
}
