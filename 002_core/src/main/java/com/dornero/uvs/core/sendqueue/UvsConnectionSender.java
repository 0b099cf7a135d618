/*
 * Funnels every outgoing message through one priority queue drained by a single send thread, which
 * writes each message to the transport and then discards its queue wrapper back to a pool. Public
 * send methods acquire a wrapper from the pool, set its type, priority and payload, and enqueue
 * it; commands flagged as priority block the caller on a lock condition until the send thread has
 * written them or the wait times out. start must run before sending: it creates the timeout
 * checker, fills the pool and starts the thread, while stop interrupts the thread and discards
 * whatever is still queued. A 5 second timer around each write reports stalls as error 0, and a
 * ProtocolException from any write is reported as error 1.
 */
package com.dornero.uvs.core.sendqueue;

import android.util.Log;

import com.dornero.uvs.core.framebuffer.FrameUpdater;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.hid.HidBuffer;
import com.dornero.uvs.core.packet.PacketFactory;
import com.dornero.uvs.core.packet.PooledBuffer;
import com.dornero.uvs.core.uem.UemServerMessage;
import com.dornero.uvs.core.uem.UemXml;
import com.dornero.uvs.core.xml.SourceStateHandler;
import com.dornero.uvs.core.protocol.DesktopMessages.DesktopSize;
import com.dornero.uvs.core.protocol.ProtocolException;
import com.dornero.uvs.core.protocol.TimeoutChecker;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.transport.Transport;
import com.dornero.uvs.core.utils.CountDownGate;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uvs 서버에 메세지를 보내는 Sender 클래스
 * 
 * 전송은 queue를 이용하여 처리한다.
 * 
 */
public class UvsConnectionSender implements TimeoutChecker.TimeoutListener {
	/**
	 * Receives 0 for a timeout reported by the checker and 1 when a write throws
	 * ProtocolException; in both cases the send thread keeps running.
	 */
	ErrorListener listener;

	public static interface ErrorListener {
		public void onError(int code);
	}

	public UvsConnectionSender(Transport transport, ErrorListener listener) {
		this.transport = transport;
		this.listener = listener;
	}

	/**
	 * The field starts as an unstarted SendThread, so the first call passes the isAlive check. A
	 * new thread object is made each time because a Java thread cannot be started twice. Each call
	 * also adds 100 more buffers to the pool.
	 */
	public void start() {
		if (!sendThread.isAlive()) {
			timeoutChecker = new TimeoutChecker(0, "SendTimeoutChecker");
			timeoutChecker.setListener(this);
			timeoutChecker.setTimeout(5 * 1000);
			timeoutChecker.startChecker();
			bufferPool.fill();
			sendThread = new SendThread();
			sendThread.startThread();
		} else {
			Log.e("UVSConnectionSender", "SendThread was already running");
		}
	}

	@Override
	public void onTimeout(int type, String info) {
		listener.onError(0);
	}

	/**
	 * join waits for run to end before the queue is drained, so the thread is no longer taking
	 * buffers while leftovers are discarded; each discard releases the payload and returns the
	 * wrapper to the pool.
	 */
	public void stop() {

		if (sendThread.isAlive()) {
			timeoutChecker.stopChecker();
			sendThread.stopThread();
		} else {
			Log.e("UVSConnectionSender", "SendThread was not running");
		}

		while (true) {
			SendBuffer buffer = queue.poll();
			if (buffer == null)
				break;
			buffer.discard();
		}
	}

	public void setFrameUpdater(FrameUpdater updater) {
		frameUpdater = updater;
	}

	public class SendThread extends Thread {
		/**
		 * Opened by run, so startThread returns only once the thread is executing.
		 */
		CountDownGate threadGate = new CountDownGate();

		public void startThread() {
			this.start();
			threadGate.await();
		}

		public void stopThread() {
			// The interrupt makes the blocked take throw InterruptedException, which run answers
			// by leaving its loop.
			this.interrupt();
			try {
				this.join();
			} catch (InterruptedException e) {
				// exception NOT handled
			}
		}

		@Override
		public void run() {
			threadGate.open();

			while (true) {
				SendBuffer buffer = null;
				try {
					// Blocks until a buffer is queued, then takes the one with the lowest priority
					// value, earliest first among equals; a command (0) goes before HID input
					// (50), which goes before ordinary messages (99 or 100).
					buffer = queue.take();
					// The timer covers only the handling of this buffer, not the wait in take.
					timeoutChecker.startTimer();

					switch (buffer.getType()) {
					case SendBuffer.FB_UPDATE:
						writeFrameUpdate();
						break;
					case SendBuffer.BUFFER:
						PooledBuffer pooledBuffer = (PooledBuffer) buffer
								.getData();

						sendBufferData(pooledBuffer);
						break;
					case SendBuffer.DESKTOP_SIZE:
						DesktopSize desktopSize = (DesktopSize) buffer.getData();

						// On status 0, frame update requests still queued are removed before the
						// updater gets the new size; the result message is written whatever the
						// status.
						if (desktopSize.status == 0) {
							// remove arlready queued update msgs
							cancelQueued(SendBuffer.FB_UPDATE);
							if (frameUpdater != null) {
								frameUpdater.updateDesktopSize(desktopSize.width, desktopSize.height,
										desktopSize.high, desktopSize.low);
							}
						} else {
							Log.e("UVSConnectionSender",
									"desktopsizeresult : fails...");
						}
						writeDesktopSizeResult(desktopSize);
						break;

					case SendBuffer.HID:

						HidBuffer hidBuffer = (HidBuffer) buffer.getData();
						writeHid(hidBuffer);
						break;
					case SendBuffer.CMD:
						PooledBuffer msg = (PooledBuffer) buffer.getData();
						sendBufferData(msg);

						// inUse is set only by sendCommand with priority true, where a caller is
						// waiting in offerAndWait; signalling under the lock wakes it.
						if (buffer.isInUse()) {
							lock.lock();
							sendReady.signalAll();
							lock.unlock();
						}
						break;
					default:
						Log.e("UVSConnectionSender",
								"invalid TYPE" + buffer.getType());
						Log.e("UVSConnectionSender",
								"invalid TYPE" + buffer.getType());
						Log.e("UVSConnectionSender",
								"invalid TYPE" + buffer.getType());
						Log.e("UVSConnectionSender",
								"invalid TYPE" + buffer.getType());
						Log.e("UVSConnectionSender",
								"invalid TYPE" + buffer.getType());
						Log.e("UVSConnectionSender",
								"invalid TYPE" + buffer.getType());

					}
					timeoutChecker.stopTimer();
					if (buffer != null) {
						buffer.discard();
					}
				} catch (ProtocolException e) {
					// A failed write still discards the buffer and stops the timer, then reports
					// error 1, and the loop goes on with the next buffer.
					if (buffer != null) {
						buffer.discard();
					}

					timeoutChecker.stopTimer();
					listener.onError(1);
				} catch (InterruptedException e) {
					// Interruption from stopThread ends the loop; a buffer taken but not finished
					// is still discarded.
					if (buffer != null) {
						buffer.discard();
					}

					timeoutChecker.stopTimer();
					break;
				}
			}
		}

	}

	BufferPool bufferPool = new BufferPool();

	public class BufferPool implements SendBuffer.BufferRecycler {

		/**
		 * Accessed under the pool's monitor in acquire and returnBuffer.
		 */
		LinkedList<SendBuffer> freeBuffers = new LinkedList<SendBuffer>();

		public void fill() {
			for (int i = 0; i < 100; ++i) {
				SendBuffer newBuffer = new SendBuffer(BufferPool.this);
				freeBuffers.add(newBuffer);
			}
		}

		/**
		 * Takes the oldest free buffer and resets it. When none is left a new one is made, so
		 * acquire never returns null and the pool can grow past its filled size.
		 */
		public synchronized SendBuffer acquire() {
			SendBuffer acquired = null;
			try {
				acquired = freeBuffers.removeFirst();
				acquired.reset();
			} catch (NoSuchElementException e) {
				Log.e("UVSConnectionSender", "No free buffer, so add one");
				acquired = new SendBuffer(BufferPool.this);
			}
			return acquired;
		}

		public synchronized void returnBuffer(SendBuffer buffer) {
			freeBuffers.add(buffer);
		}

		@Override
		public void recycle(SendBuffer send) {
			returnBuffer(send);
		}

	}

	SendThread sendThread = new SendThread();
	Transport transport;
	/**
	 * Scratch space for the fixed headers built by writeHid, writeFrameUpdate and
	 * writeDesktopSizeResult; all three run only on the send thread, and each clears the buffer
	 * first.
	 */
	ByteBuffer buffer = ByteBuffer.allocate(1024);

	/**
	 * Ordered by SendBuffer.compareTo; 100 is only the initial capacity, and the queue grows as
	 * needed.
	 */
	PriorityBlockingQueue<SendBuffer> queue = new PriorityBlockingQueue<SendBuffer>(
			100);
	private FrameUpdater frameUpdater;
	private final Lock lock = new ReentrantLock();
	private final Condition sendReady = lock.newCondition();
	private TimeoutChecker timeoutChecker = null;

	/**
	 * The timestamp breaks ties between equal priorities, so equal-priority buffers go out in
	 * enqueue order to millisecond resolution. PriorityBlockingQueue is unbounded, so the offer
	 * does not wait for space.
	 */
	private void enqueue(SendBuffer buffer) {
		buffer.setTimeStamp(System.currentTimeMillis());
		boolean offered = queue.offer(buffer, 2000, TimeUnit.MILLISECONDS);
		if (!offered) {
			Log.e("UVSConnectionSender", "cannot offer UVSSendBuffer " + buffer);
		}
	}

	/**
	 * Carries no payload; the frame is fetched from the frame updater only when the send thread
	 * reaches this request.
	 */
	public void requestFrameUpdate() {
		SendBuffer buffer = bufferPool.acquire();

		buffer.setPriority(100);

		buffer.setType(SendBuffer.FB_UPDATE);
		buffer.setData(null); // nothing to carry

		enqueue(buffer);
	}

	public void sendMessage(PooledBuffer data, boolean priority) {
		SendBuffer buffer = bufferPool.acquire();

		// 99 puts a flagged message just ahead of unflagged messages, frame update requests and
		// desktop size results, all at 100.
		buffer.setPriority(priority ? 99 : 100);
		buffer.setType(SendBuffer.BUFFER);
		buffer.setData(data);

		enqueue(buffer);
	}

	public void sendHid(HidBuffer data) {
		SendBuffer buffer = bufferPool.acquire();

		buffer.setPriority(50);
		buffer.setType(SendBuffer.HID);
		buffer.setData(data);

		enqueue(buffer);
	}

	/**
	 * i is stored as high and j as low; writeDesktopSizeResult packs the two into one int.
	 */
	public void sendDesktopSize(int screenId, int x, int status, int width, int height,
			int i, int j) {

		DesktopSize data = new DesktopSize();
		data.x = x;
		data.status = status;
		data.width = width;
		data.height = height;
		data.low = j;
		data.high = i;

		data.screenId = screenId;

		SendBuffer buffer = bufferPool.acquire();

		buffer.setPriority(100);
		buffer.setType(SendBuffer.DESKTOP_SIZE);
		buffer.setData(data);

		enqueue(buffer);
	}

	public void sendCommand(int screenId, String sw, boolean priority, int timeout) {

		UemServerMessage msg = PacketFactory.createServerMessage(screenId, sw);
		// Commands are always queued at priority 0, ahead of every other type; the priority
		// argument instead decides, through inUse, whether the caller waits for the send.
		int _priority = 0;

		SendBuffer buffer = bufferPool.acquire();
		buffer.setPriority(_priority);
		buffer.setType(SendBuffer.CMD);
		buffer.setData(msg);

		buffer.setInUse(priority);

		offerAndWait(buffer, priority, timeout);
	}

	public void sendCommand(SinkInfo sinkInfo, int sourceId, String info, boolean open,
			boolean priority, int timeout) {

		String data = SourceStateHandler.buildSourceStateXml(100, sourceId, info, open,
				sinkInfo.getMacAddress());

		UemXml msg = PacketFactory.createXml(data);
		int _priority = 0;

		SendBuffer buffer = bufferPool.acquire();
		buffer.setPriority(_priority);
		buffer.setType(SendBuffer.CMD);
		buffer.setData(msg);
		buffer.setInUse(priority);

		offerAndWait(buffer, priority, timeout);

	}

	/**
	 * The lock is taken before enqueue, so the send thread's signalAll, which needs the same lock,
	 * cannot run until await has released it. Without this, a fast send could signal while nobody
	 * waits, and the caller would sit out the full timeout. An interrupt during the wait restores
	 * the interrupt flag and returns.
	 */
	private void offerAndWait(SendBuffer buffer, boolean priority, int timeout) {
		if (priority) {
			lock.lock();
			try {
				enqueue(buffer);
				boolean await = sendReady.await(timeout, TimeUnit.MILLISECONDS);
				if (!await) {
					Log.d("UVSConnectionSender", "offerAndWaitIfNeeded : wait - timeout");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				lock.unlock();
			}
		} else {
			enqueue(buffer);
		}
	}

	private void cancelQueued(int type) {
		// Because equality compares only type, a blank pooled buffer with the type set matches
		// every queued buffer of that type, and each pass of remove takes one match. The dummy
		// carries no data, so discard only returns it to the pool.
		SendBuffer dummy = bufferPool.acquire();
		dummy.setType(type);

		while (queue.contains(dummy)) {
			queue.remove(dummy);
		}
		dummy.discard();
	}

	/**
	 * The main buffer is written first, then the extra part if present; either one being empty
	 * throws ProtocolException.
	 */
	private void sendBufferData(PooledBuffer pooledBuffer) throws ProtocolException {
		writeBuffer(pooledBuffer.getBuffer());

		if (pooledBuffer.getExtra() != null) {
			writeBuffer(pooledBuffer.getExtra().getExtra());
		}
	}

	private static final byte UVS_SRC_CTRL_ID = (byte) 0x80;
	private static final byte UVS_HID_USE = 4;
	private static final byte FB_UPDATE_REQ = 0;

	/**
	 * The message is 1 control byte, 1 HID key byte, a 2-byte length taken from the HID buffer's
	 * limit, then the HID bytes, so a 6-byte report gives a 10-byte write. The report must fit in
	 * the remaining 1020 bytes of the scratch buffer.
	 */
	private void writeHid(HidBuffer hidBuffer) throws ProtocolException {

		buffer.clear();
		buffer.put(UVS_SRC_CTRL_ID); // SRC Ctrl ID

		byte key = UVS_HID_USE;

		buffer.put(key);
		buffer.putShort((short) hidBuffer.getBuffer().limit());
		buffer.put(hidBuffer.getBuffer());

		buffer.flip();
		try {
			transport.writeBuffer(buffer);
		} catch (ProtocolException e) {
			throw new ProtocolException("sendHID - send error");
		}
	}

	/**
	 * Returns true or throws: an empty buffer (limit 0) is refused before the transport is
	 * touched.
	 */
	private boolean writeBuffer(ByteBuffer buffer) throws ProtocolException {
		int limit = buffer.limit();
		boolean sended = false;
		if (limit > 0) {
			try {
				transport.writeBuffer(buffer);
			} catch (ProtocolException e) {
				throw new ProtocolException("sendByteBuffer - error");
			}
			sended = true;
		} else {
			throw new ProtocolException("sendByteBuffer no DATA");
		}
		return sended;
	}

	/**
	 * A missing frame is handled two ways: a NoSuchElementException from nextFrame skips the
	 * request and counts as success, while a null frame throws ProtocolException.
	 */
	private boolean writeFrameUpdate() throws ProtocolException {
		if (frameUpdater == null) {
			throw new IllegalStateException("update request but fbupdater is null");
		}

		FrameData data = null;

		try {
			data = frameUpdater.nextFrame();
		} catch (NoSuchElementException e) {
			Log.e("UVSConnectionSender", "NO FRAME DATA 2");
			return true;
		}

		if (data == null) {
			Log.e("UVSConnectionSender", "NO FRAME DATA");
			throw new ProtocolException("framebufferUpdate - there is no frame data");
		}

		// The header is 20 bytes: id, padding, rect count 1, a rect at 0,0 of the frame's size,
		// encoding 9 and the payload length. A 5000-byte frame therefore writes 20 bytes, then
		// 5000.
		buffer.clear();

		buffer.put(FB_UPDATE_REQ); // Request ID
		buffer.put((byte) 0x00); // Padding
		buffer.putShort((short) 1); // UVS number of rects

		buffer.putShort((short) 0); // x_position
		buffer.putShort((short) 0); // y_position
		buffer.putShort((short) data.width); // width
		buffer.putShort((short) data.height); // height

		buffer.putInt(9); // encoding type

		int limit = data.getBuffer().limit();
		if (limit != 0) {
			buffer.putInt(limit);
		} else {
			// Every exit after nextFrame returned a frame releases it, on success and on each
			// failure.
			data.release();
			throw new ProtocolException("framebufferUpdate - frame size cannot be zero");
		}
		buffer.flip();

		try {
			transport.writeBuffer(buffer);
		} catch (ProtocolException e) {
			data.release();

			throw new ProtocolException("framebufferUpdate - send header error");
		}

		try {
			transport.writeBuffer(data.getBuffer());
		} catch (ProtocolException e) {
			data.release();

			throw new ProtocolException(
					"framebufferUpdate - send encoding data error");
		}

		data.release();

		return true;
	}

	/**
	 * The message is 28 bytes: an 8-byte head (id 2, padding, count 1, encoding -308), a result
	 * byte and 3 reserved bytes, then screen id, x, status, width, height and the packed high/low
	 * int.
	 */
	private boolean writeDesktopSizeResult(DesktopSize data) throws ProtocolException {
		buffer.clear();

		buffer.put((byte) 2);// 2.display info id
		buffer.put((byte) 0x00); // 3.padding 1+2+4
		buffer.putShort((short) 1); // 4. number of display
		buffer.putInt(-308); // 5.display encoding
								// type -308

		buffer.put((byte) 1); // 6.uvs_src_result_fails

		// reserve
		buffer.put((byte) 0x00);
		buffer.put((byte) 0x00);
		buffer.put((byte) 0x00);

		buffer.putInt(data.screenId);

		buffer.putShort((short) data.x);

		buffer.putShort((short) data.status);

		buffer.putShort((short) data.width);
		buffer.putShort((short) data.height);

		// high goes in the upper 16 bits and low in the lower, so high 1 and low 2 give 0x00010002
		// (65538); low must stay within 0..65535 to keep the halves apart.
		int payload = (data.high << 16) | data.low;
		buffer.putInt(payload);

		buffer.flip();

		Log.i("UVSConnectionSender", "setEncodingExtendedDesktopSizeResult - " + data);

		try {
			transport.writeBuffer(buffer);
		} catch (ProtocolException e) {

			throw new ProtocolException("setEncodingExtendedDesktopSizeResult - send error");
		}

		return true;
	}

}
