/*
 * Captures the device's audio output through a REMOTE_SUBMIX AudioRecord and passes it to a
 * Source.PacketConsumer in fixed-size PCM chunks. A capture thread reads each chunk into a buffer
 * from a 40-entry pool and appends it to the shared pending queue. A relay thread takes chunks
 * from that queue, stamps their format, hands them to the listener and recycles them. startSubmix
 * starts the relay before the capture, and stopSubmix stops them in the reverse order, then
 * recycles whatever is still queued. The capture thread rebuilds the recorder when the data rate
 * falls behind or reads keep coming back short.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.Latch;

import java.nio.Buffer;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteSubmixCapture {
	/**
	 * The relay drops the whole backlog once the queued audio reaches this many milliseconds; for
	 * example, with 20 ms buffers that happens at 30 queued chunks.
	 */
	private static final int MAX_PROCESSING_MS = 600;
	
	// 48 kHz, stereo, 16-bit PCM
	private static final int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Replaced from the capture thread by restartRecording; it is stopped or released only under
	 * recorderLock, and it is null after destroyRemoteSubmix.
	 */
	AudioRecord recorder = null;
	private final Object recorderLock = new Object();

    private Source.PacketConsumer listener;
    private int mode;
    private int sampleRate;
    private int channelConfig;
	
	/**
	 * Each pooled buffer holds exactly one read of minBufferSize bytes; the capture loop treats a
	 * null from acquire as an exhausted pool.
	 */
	BufferPool encoderConfig = new BufferPool.Builder()
			.setType((byte) 0)
			.setCount(40)
	        .setCapacity(minBufferSize)
	        .build();

	LinkedBlockingQueue<MediaBuffer> pending = new LinkedBlockingQueue<MediaBuffer>();

	CaptureThread   captureThread;
	RelayThread relayThread;
	
	/**
	 * The thread objects are created once here, and Thread.start throws on a second call, so
	 * startSubmix can succeed only once per instance.
	 */
	public RemoteSubmixCapture(Source.PacketConsumer listener, int mode, int sampleRate) {
		this.captureThread = new CaptureThread();
		this.relayThread = new RelayThread();
		this.listener = listener;
		this.mode = mode;
		// Mode 1 selects mono input; any other value selects stereo.
		int channelCount = mode == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		this.sampleRate = sampleRate;
		this.channelConfig = channelCount;
		createRemoteSubmix();
	}
	
	private void createRemoteSubmix() {
		Log.i("asrs.thd", "+ createRemoteSubmix");
		// Destroying first lets restartRecording call this again without leaking the previous
		// recorder.
		destroyRemoteSubmix();
		recorder = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        Log.i("asrs.thd", "  createRemoteSubmix : min buffer size - " + minBufferSize + "("+bufferDurationMs(minBufferSize, sampleRate)+" ms)");
		// bufferMs feeds the relay's backlog limit; for example, a 3840-byte buffer at 48000 Hz
		// gives 3840*1000/192000 = 20 ms.
		bufferMs = (int)bufferDurationMs(minBufferSize, sampleRate);
		Log.i("asrs.thd", "- createRemoteSubmix : " + recorder);
	}
	
	private void destroyRemoteSubmix() {
		Log.i("asrs.thd", "+ destroyRemoteSubmix " + recorder);
		synchronized (recorderLock) {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				recorder.release();
				recorder = null;
			}
		}
		Log.i("asrs.thd", "- destroyRemoteSubmix");
	}
	
	/**
	 * Returns false when there is no recorder or startRecording throws, and the caller decides
	 * whether to go on.
	 */
	private boolean startRecording() {
		Log.i("asrs.thd", "+ startRecording : " + recorder);
		if (recorder != null) {
			try {
				recorder.startRecording();
				return true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		Log.i("asrs.thd", "- startRecording : ");
		return false;
	}
	
	private void stopRecording() {
		Log.i("asrs.thd", "+ stopRecording : " + recorder);
		synchronized (recorderLock) {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i("asrs.thd", "- stopRecording");
	}
	
	/**
	 * The relay is started first, so the queue has a consumer before any chunk arrives; each call
	 * waits on a latch until its thread has begun running.
	 */
	public synchronized void startSubmix() {
		Log.i("asrs.thd", "+ startSubmix");
		relayThread.startRelay();
		captureThread.startCapture();
		Log.i("asrs.thd", "- startSubmix");
	}
	
	
	public synchronized void stopSubmix() {
		Log.i("asrs.thd", "+ stopSubmix");
		captureThread.stopCapture();
		relayThread.stopRelay();
		// Both threads have been joined by this point, so nothing else touches the queue and every
		// leftover buffer returns to the pool.
		while(pending.size() != 0 ) {
			MediaBuffer ab = pending.poll();
			if (ab != null) {
				ab.recycle();
			}
		}
		Log.i("asrs.thd", "- stopSubmix");
	}


	private void enqueue(MediaBuffer mediaBuffer) {
		pending.offer(mediaBuffer);
	}

	private float bufferDurationMs(int bufferSize, int sampleRate) {
		// 2 bytes per sample, 2 channels
		return bufferSize * 1000.0f / (sampleRate * 2 * 2);
	}

	private static class RateCounter {
		long bytesRead = 0L;
		long startTime;
		long bytesPerSecond = 192000L;

		void reset() {
			bytesRead = 0L;
			startTime = System.currentTimeMillis();
		}

		/**
		 * Returns false when the bytes read fall more than 1.2 s of audio behind the wall clock;
		 * for example, at 192000 B/s after 2000 ms, fewer than 384000 - 230400 = 153600 bytes
		 * fails.
		 */
		boolean checkRate(int count) {
			bytesRead += count;
			long now = System.currentTimeMillis();
			long deltaMs = now - startTime;
			// bytesPerSecond is sample rate * channels * 2 bytes, 192000 for 48 kHz stereo.
			long expectedBytes = deltaMs * bytesPerSecond / 1000;
			// 1200 ms of audio at bytesPerSecond.
			if ((expectedBytes - bytesRead) > bytesPerSecond * 6 / 5) return false;
			return true;
		}
	}

	private class CaptureThread extends Thread {
		volatile boolean stopRequested = false;

		RateCounter rateCheck = new RateCounter();
		Latch   ready = new Latch();
		boolean started = false;

		/**
		 * Read target used when the pool is empty, so the recorder is still drained; that data is
		 * never queued because skipped is set.
		 */
		MediaBuffer silenceBuffer = new MediaBuffer(null, minBufferSize);

		int consecutiveSkips = 0;

		/**
		 * The thread is started whether or not recording began, and the call returns only after
		 * run has counted down the latch.
		 */
		public void startCapture() {
			Log.i("asrs.thd.cap", "startThread +");
			if (startRecording()) {
				started = true;
			}
			start();
			ready.await();
			Log.i("asrs.thd.cap", "startThread -");
		}

		/**
		 * Stopping the recorder lets a blocked read return, so the loop can see stopRequested and
		 * the join can finish.
		 */
		public void stopCapture() {
			Log.i("asrs.thd.cap", "stopThread +");
			stopRequested = true;
			stopRecording();
			try {
				this.join();
			} catch (InterruptedException e) {
				Log.i("asrs.thd.cap", "InterruptedException in CaptureThread : "  + e.getMessage());
			}
			Log.i("asrs.thd.cap", "stopThread -");
		}

		/**
		 * Builds a fresh recorder and zeroes both counters, so the next rate check measures from
		 * this moment rather than from the old stream.
		 */
		private void restartRecording() {
			createRemoteSubmix();
			startRecording();
			consecutiveSkips = 0;
			rateCheck.reset();
		}

		@Override
		public void run() {
			int prevP = Process.getThreadPriority(Process.myTid());
			Process.setThreadPriority(-6);
			int newP = Process.getThreadPriority(Process.myTid());
			Log.e("asrs.thd.cap", "run : P " + prevP + " -> " + newP);
			ready.countDown();
			// Mono is 2 bytes per frame and stereo 4; for example, 44100 Hz mono gives 88200 B/s.
			rateCheck.bytesPerSecond = (long) sampleRate * (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 2 : 4);
			rateCheck.reset();
			// read raw stream and reformat for streaming

			while(!stopRequested) {
				MediaBuffer audio = null;

				audio = encoderConfig.acquire(false);

				boolean skipped = false;

				if (audio == null) {
					Log.e("asrs.thd.cap", "no Free buffer ~~~~~~~~ " + pending.size() + ", c = " + captured + ", e = " + dropped);
					audio = silenceBuffer;
					skipped = true;
				}

				// Blocks until minBufferSize bytes are read or the recorder returns early; the
				// data goes straight into the backing array at its offset.
				int bytesRead = recorder.read(audio.getBuffer().array(), audio.getBuffer().arrayOffset(), minBufferSize);

				if (bytesRead < 0) {
					Log.e("asrs.thd.cap", "======> ERROR IN CAPTURING : " + bytesRead);
					audio.recycle();
					break;
				}

				// The check comes after the read because stopCapture can release a read that was
				// in progress; that chunk is recycled instead of being queued.
				if (stopRequested) {
					Log.e("asrs.thd.cap", "EXIT ================================================================================");
					audio.recycle();
					break;
				}

				// A zero or short read is discarded whole; more than 100 in a row trigger a
				// restart.
				if (bytesRead == 0) {
					Log.e("asrs.thd.cap", "ZERO ? ================================================================================ " + consecutiveSkips);
					audio.recycle();
					skipped = true;
					consecutiveSkips ++;
				} else if (bytesRead != minBufferSize) {
					Log.e("asrs.thd.cap", "READ " + bytesRead + " != " + minBufferSize + " ???????????????????????????????????????????????????????????????????????????????????");
					audio.recycle();
					skipped = true;
					consecutiveSkips ++;
				} else {
					consecutiveSkips = 0;
				}

				// captured and dropped appear only in log messages.
				captured ++;

				// Setting the position to the byte count and then flipping it exposes bytes 0 to
				// bytesRead to the relay.
				if (!skipped) {
					((Buffer) audio.getBuffer()).position(bytesRead);
					((Buffer) audio.getBuffer()).flip();
					enqueue(audio);
				} else {
					Log.e("asrs.thd.cap", "SKIP!!!");
				}

				// Skipped reads still count toward the rate, so only a true shortfall of bytes
				// triggers this restart.
				if (!rateCheck.checkRate(bytesRead)) {
					Log.e("asrs.thd.cap", "======> TOO MUCH MISSED DATA, restart record");
					restartRecording();
				} else {
					if (consecutiveSkips > 100) {
						Log.e("asrs.thd.cap", "======> TOO MUCH SKIPPED DATA, restart record");
						restartRecording();
					}
				}
			}

			try {
				// Runs on every way out of the loop, so the recorder is released by the thread
				// that reads from it.
				destroyRemoteSubmix();
			} catch (IllegalStateException e) {
				Log.e("asrs.thd.cap", "IllegalStateException in AudioRecord.stop() : "  + e.getMessage());
			}
			Log.e("asrs.thd.cap", "run - ");
		}

	} // capture thread

	int bufferMs = 0;

	int captured = 0;
	int dropped = 0;
	/**
	 * stopRelay interrupts the thread; pending.take then throws, and that ends the loop.
	 */
	private class RelayThread extends Thread {
		private Latch ready = new Latch();

		public void startRelay() {
			start();
			ready.await();
		}

		public void stopRelay() {
			this.interrupt();
			try {
				this.join();
			} catch (InterruptedException e) {
				Log.d("asrs.thd", "InterruptedException in RelayThread : "  + e.getMessage());
			}
		}

		@Override
		public void run() {
			ready.countDown();
			int prevP = Process.getThreadPriority(Process.myTid());
			Process.setThreadPriority(-6);
			int newP = Process.getThreadPriority(Process.myTid());
			Log.e("asrs.thd", "+ RelayThread.run - P : " + prevP + " -> " + newP);
			while(true) {
				MediaBuffer playout = null;
				try {
					playout = pending.take();
					int count = pending.size();
					// count excludes the chunk just taken, so a drop discards count + 1 chunks,
					// and poll stops early if the queue empties.
					if (bufferMs * count >= MAX_PROCESSING_MS) {
						Log.e("asrs.thd", "Too many pending " + pending.size() + ", c = " + captured + ", e = " + dropped);
						playout.recycle();
						Log.e("asrs.thd", "Drop pending audio : count " + (count + 1));
						for (int i = 0; i < count; i++) {
							MediaBuffer b = pending.poll();
							if (b == null) {
								Log.e("asrs.thd", "no pending buffer ??? ");
								break;
							} else {
								b.recycle();
							}
						}
						continue;
					}

					// The mode value is passed as the format together with 16 bits per sample.
					playout.getAudioMeta().setFormat(mode, sampleRate, 16);

					listener.consume(playout);
					dropped ++;
					// The listener must be done with the buffer when consume returns.
					playout.recycle();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	} // relay thread
}
