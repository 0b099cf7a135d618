/*
 * Classifies H.264 NAL units from the bytes that follow an Annex B start code, and supplies buffer
 * plumbing for the encoder pipeline. getNalType delegates to parseNalType and filters its result.
 * TieredBufferPool hands out preallocated direct buffers by size, collects filled ones in a ready
 * queue and returns them to their tier. ByteBufferQueuePair swaps buffers between one free queue
 * and one filled queue. FrameStallMonitor runs on its own Thread and PeriodicCounter on a Timer.
 */
package com.dornero.uvs.core.mediashare.vd.avc;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

public class AvcNalUtils {

	// Keeps NAL types 1, 5, 7 (SPS) and 8 (PPS); every other type maps to 0
	public static byte getNalType(ByteBuffer data) {
		// The limit, not the capacity, is the length checked. The negative error codes from
		// parseNalType also reach the default branch and become 0.
		int dataLen = data.limit();
		int nalType = parseNalType(data, dataLen);
		byte ret;
		switch (nalType) {
		case 1:
		case 5:
		case 7:
		case 8:
			ret = (byte) nalType;
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	public static TieredBufferPool createBufferPool(int largeSize, int largeCount, int mediumSize, int mediumCount, int smallSize, int smallCount) {
		return new TieredBufferPool(largeSize, largeCount, mediumSize, mediumCount, smallSize, smallCount);
	}

	// Returns -2 for data shorter than 5 bytes, -1 when no start code is recognised
	static int parseNalType(ByteBuffer data, int dataLen) {
		int nalType = -1;
		if (dataLen < 5) {
			nalType = -2;
		} else {
			switch (data.get(2)) {
			case 0x0:
				nalType = (data.get(4) & 0x1f);
				break;
			case 0x1:
				nalType = (data.get(3) & 0x1f);
				break;
			}
		}
		return nalType;
	}

	public interface BufferListener {
		void onBuffer(ByteBuffer data);
	}

	/**
	 * Every 300 ms, checks whether frameCount moved. onBuffer fires only while retryCount is still
	 * 0, and retryCount grows on every stalled check.
	 */
	public static class FrameStallMonitor extends Thread {
		BufferListener callback;
		ByteBuffer buffer;
		private long nextDeadline;
		private long frameCount;
		private long lastFrameCount;
		int retryCount;
		
		/**
		 * A stall is judged over one 300 ms window, because lastFrameCount is refreshed after
		 * every check. callback must be set whenever buffer is non-null. An interrupt ends the
		 * loop either through sleep throwing or through the isInterrupted test.
		 */
		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					sleep(300);
					if (frameCount == lastFrameCount && buffer != null) {
						if (retryCount++ < 1) {
							callback.onBuffer(buffer);
							nextDeadline = SystemClock.elapsedRealtime() + 600;
						}						
					}
					lastFrameCount = frameCount;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	public static class PeriodicCounter {
		int active;
		int pending;
		int accumulated;
		int period;

		private Timer timer;
		private TimerTask task;

		public PeriodicCounter() {
		}

		/**
		 * Resets the counters, then starts a Timer thread that moves pending into accumulated once
		 * per interval, locking on this counter just as tick does. A negative initDelay or a
		 * non-positive interval makes Timer.schedule throw IllegalArgumentException.
		 */
		public void start(int initDelay, int interval) {
			active = 1;
			pending = 0;
			accumulated = 0;
			period = interval;
			task = new TimerTask() {
				@Override
				public void run() {
					synchronized (PeriodicCounter.this) {
						accumulated += pending;
						pending = 0;
					}
				}
			};

			timer = new Timer();
			timer.schedule(task, initDelay, interval);
		}

		public void stop() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (task != null) {
				task.cancel();
				task = null;
			}
		}

		public synchronized void tick() {
			++pending;
		}
	}

	public static class ByteBufferQueuePair {
		private LinkedBlockingDeque<ByteBuffer> emptyQueue = new LinkedBlockingDeque<>();
		private LinkedBlockingDeque<ByteBuffer> filledQueue = new LinkedBlockingDeque<>();

		public void clearAll() {
			if (emptyQueue != null) {
				emptyQueue.clear();
				emptyQueue = null;
			}
			if (filledQueue != null) {
				filledQueue.clear();
				filledQueue = null;
			}
		}

		public ByteBuffer takeFilled() throws InterruptedException {
			return filledQueue.take();
		}

		public void putFree(ByteBuffer item) throws InterruptedException {
			emptyQueue.put(item);
		}

		/**
		 * Resets position and limit of each filled buffer and puts it on the free queue. The
		 * Buffer cast links the call to Buffer.clear on any runtime. poll can return null if
		 * another thread took the item after the size check.
		 */
		public void recycleAll() throws InterruptedException {
			while (filledQueue.size() > 0) {
				ByteBuffer item = filledQueue.poll();
				if (item != null) {
					((Buffer) item).clear();
					putFree(item);
				}
			}
		}
	}

	/**
	 * Three capacity classes of direct buffers. readyBuffers is bounded by the total count, so
	 * queueReady returns false once it holds every buffer.
	 */
	public static class TieredBufferPool {

		private LinkedBlockingDeque<ByteBuffer> largeBuffers = null;
		private LinkedBlockingDeque<ByteBuffer> mediumBuffers = null;
		private LinkedBlockingDeque<ByteBuffer> smallBuffers = null;
		private LinkedBlockingDeque<ByteBuffer> readyBuffers = null;
		
		private int largeSize;
		private int mediumSize;
		private int smallSize;
		
		/**
		 * LinkedBlockingDeque needs a capacity of at least 1, so any count of zero throws
		 * IllegalArgumentException. Each tier starts full.
		 */
		TieredBufferPool(int largeSize, int largeCount, int mediumSize, int mediumCount, int smallSize, int smallCount) {
			
			this.largeSize = largeSize;
			this.mediumSize = mediumSize;
			this.smallSize = smallSize;
			
			largeBuffers = new LinkedBlockingDeque<>(largeCount);
			mediumBuffers = new LinkedBlockingDeque<>(mediumCount);
			smallBuffers = new LinkedBlockingDeque<>(smallCount);
			readyBuffers = new LinkedBlockingDeque<>(largeCount + mediumCount + smallCount);
			
			for (int i = 0; i < largeCount; i++)
				largeBuffers.add(ByteBuffer.allocateDirect(this.largeSize));

			for (int i = 0; i < mediumCount; i++)
				mediumBuffers.add(ByteBuffer.allocateDirect(this.mediumSize));

			for (int i = 0; i < smallCount; i++)
				smallBuffers.add(ByteBuffer.allocateDirect(this.smallSize));
		}
		
		public boolean queueReady(ByteBuffer b) {
			return readyBuffers.offer(b);
		}
		
		/**
		 * Routes by capacity to the smallest tier that covers it. With tiers of 1024, 65536 and
		 * 1048576 bytes, a 4096-byte buffer goes to the medium queue. Returns false when that tier
		 * is full or the capacity exceeds largeSize; the buffer is then not kept.
		 */
		public boolean releaseBuffer(ByteBuffer b) {
			boolean recycled = false;
			if (b.capacity() <= smallSize) {
				recycled = smallBuffers.offer(b);
			} else if (b.capacity() <= mediumSize) {
				recycled = mediumBuffers.offer(b);
			} else if (b.capacity() <= largeSize) {
				recycled = largeBuffers.offer(b);
			}
			return recycled;
		}
		
		/**
		 * Chooses the tier the same way as releaseBuffer but never falls back. A 100-byte request
		 * with an empty small tier returns null even when larger tiers hold buffers, and a size
		 * above largeSize always returns null.
		 */
		public ByteBuffer acquireBuffer(int size) {
			ByteBuffer b = null;
			if (size <= smallSize) {
				b = smallBuffers.poll();
			} else if (size <= mediumSize) {
				b = mediumBuffers.poll();
			} else if (size <= largeSize) {
				b = largeBuffers.poll();
			}
			return b;
		}
		
		public ByteBuffer takeReady() throws InterruptedException {
			return readyBuffers.take();
		}
		
		public ByteBuffer pollReady() {
			return readyBuffers.poll();
		}
		
		/**
		 * Places the buffer at the head, so the next takeReady or pollReady returns it first.
		 * addFirst throws IllegalStateException when the ready queue is full.
		 */
		public void pushReady(ByteBuffer b) {
			readyBuffers.addFirst(b);
		}
		
		/**
		 * Buffers that a tier refuses are dropped from the pool.
		 */
		public void recycleReady() {
			while (readyBuffers.size() > 0) {
				ByteBuffer item = readyBuffers.poll();
				if (item != null) {
					((Buffer) item).clear();
					releaseBuffer(item);
				}
			}
		}
		
		public void destroy() {
			smallBuffers.clear();
			smallBuffers = null;
			mediumBuffers.clear();
			mediumBuffers = null;
			largeBuffers.clear();
			largeBuffers = null;
			readyBuffers.clear();
			readyBuffers = null;
		}
		
	}
}
