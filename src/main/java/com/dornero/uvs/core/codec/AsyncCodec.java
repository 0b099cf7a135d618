/*
 * Runs one MediaCodec encoder or decoder and feeds it from a pool of reusable ByteBuffers. A
 * caller takes an empty buffer with pollFreeBuffer, fills it, and hands it back through
 * submitInput. The input thread drains the filled queue into codec input buffers and returns each
 * buffer to the free pool. The output thread dequeues results and passes them to the Relay and the
 * Muxer, starting the muxer track once the output format is known. Subclasses supply the format,
 * codec name, offset, timestamp and flags, and `lock` guards the open, start and stop lifecycle
 * against concurrent callers.
 */
package com.dornero.uvs.core.codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Wraps a MediaCodec driven by two threads. The input thread copies queued ByteBuffers into codec
 * input buffers, and the output thread hands results to the Relay and to the Muxer when one is
 * set. Call order is setTrackIndex, setEncoderMode, openCodec, setListener, start, stop.
 */
public abstract class AsyncCodec {
	private final String TAG = "RCODEC";

	/**
	 * Copied into retryLimit by openCodec: the number of consecutive output timeouts, counted only
	 * after a format change, before the output thread re-evaluates its paused state.
	 */
	private final int INPUT_RETRY_DEFAULT = 10;
	private final int OUTPUT_RETRY_DEFAULT = 10;
	private final int SLEEP_DEFAULT = 100000;
	/**
	 * MediaCodec timeouts are in microseconds, so these defaults wait up to one second per
	 * dequeue.
	 */
	private final int INPUT_TIMEOUT_DEFAULT = 1000000;
	private final int OUTPUT_TIMEOUT_DEFAULT = 1000000;
	private final boolean SYNC_MODE = false;
	private final boolean USE_MEDIACODEC = true;
	private final boolean STOP_RELEASE = true;

	/**
	 * Held by openCodec, start, stop, isStarted, pollFreeBuffer and submitInput, so lifecycle
	 * changes and buffer hand-offs don't interleave.
	 */
	private Object lock = new Object();
	/**
	 * Set only by setEncoderMode when CodecNames has a MIME type for trackIndex; openCodec and
	 * start refuse to run while it is false.
	 */
	private boolean isConfigured = false;
	private int bufferSize;
	private int bufferCount;
	/**
	 * Both deques are bounded by bufferCount, allocated in initCodecBuffers and set to null by
	 * stop; freeBuffers holds empty buffers for callers, inputBuffers holds filled buffers waiting
	 * for the input thread.
	 */
	private BlockingDeque<ByteBuffer> freeBuffers = null;
	private BlockingDeque<ByteBuffer> inputBuffers = null;
	/**
	 * Selects the MIME type through CodecNames, the muxer track and the log prefix; a decoder on
	 * track 1 also reads the output color format.
	 */
	protected int trackIndex = -1;
	private int retryLimit;
	/**
	 * -1 marks "not opened"; start refuses while either timeout is negative.
	 */
	protected int inputTimeoutUs = -1;
	protected int outputTimeoutUs = -1;
	protected MediaCodec codec = null;
	protected Relay frameSink = null;
	/**
	 * Zero or less means no limit; otherwise both threads stop once framesOut reaches it.
	 */
	private int maxFrames = 0;
	private int framesOut = 0;
	private boolean isEncoder = false;
	private CodecNames codecNames = new CodecNames();
	private Muxer muxer;
	private int colorFormat = -1;
	private int idleCount = 0;
	private boolean inputPaused = false;
	/**
	 * Incremented for each input dequeue attempt and decremented for each output buffer, so it
	 * gives a rough count of work inside the codec for the timeout check.
	 */
	private int inFlightCount = 0;
	private boolean started = false;
	/**
	 * Created in start after codec.start and re-pointed at the codec whenever the output format or
	 * output buffers change.
	 */
	private CodecBuffers codecBuffers = null;
	protected MediaFormat outputFormat = null;
	/**
	 * When true, an encoder creates an input surface in setupCodec and start launches no input
	 * thread.
	 */
	protected boolean inputSurfaceEnabled = false;
	protected boolean renderOutput = false;
	private Surface inputSurface = null;
	private Surface outputSurface = null;
	private MediaCrypto mediaCrypto = null;

	/**
	 * Used only by submitInput's rate log, which restarts its window every ten seconds.
	 */
	int frameCount = 0;
	long firstFrameTimeMs = 0;

	/**
	 * Built on first use, so a trackIndex change after the first log line is not reflected.
	 */
	private String logPrefix = null;

	private InputThread inputThread = null;
	private OutputThread outputThread = null;

	private boolean isInputPaused() {
		return inputPaused;
	}

	/**
	 * pausedFlag starts true, is cleared by startLoop and set again by pause() when run ends; stop
	 * polls isPaused to learn that the loop has finished.
	 */
	class CodecThread extends Thread {
		private boolean finished = false;
		private boolean pausedFlag = true;
		private Object monitor = new Object();

		/**
		 * Returns after millisec ms or as soon as pause() notifies the monitor; an interrupt is
		 * printed and otherwise ignored.
		 */
		void waitFor(int millisec) {
			synchronized (monitor) {
				try {
					monitor.wait(millisec);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The flag is cleared before start(), so stop sees the thread as running even before run
		 * has begun; a Thread can be started only once, which is why stop drops the thread
		 * objects.
		 */
		void startLoop() {
			pausedFlag = false;
			start();
		}

		void pause() {
			pausedFlag = true;
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}

		boolean isPaused() {
			return pausedFlag;
		}
	};

	/**
	 * The four hooks are read for every codec input buffer queued; a null codec name means the
	 * codec is looked up by MIME type.
	 */
	abstract int getInputOffset();

	abstract long getPresentationTime();

	abstract int getInputFlags();

	abstract String getCodecName();

	class InputThread extends CodecThread {

		/**
		 * Besides the normal interrupt, also wakes any thread waiting on the input queue's
		 * monitor.
		 */
		@Override
        public void interrupt() {
			super.interrupt();
			synchronized (getInputQueue()) {
				getInputQueue().notifyAll();
			}
		}

		/**
		 * Takes filled buffers one at a time and copies each into as many codec input buffers as
		 * it needs. For example, 10000 bytes into codec buffers of limit 4096 go as chunks of
		 * 4096, 4096 and 1808; the third fits, so it ends the buffer.
		 */
		@Override
		public void run() {
			setPriority(MAX_PRIORITY);

			// hasData carries across inner-loop iterations and is reset only after the buffer is
			// recycled.
			boolean hasData = false;
			long presentationTime = 0;
			int flags = 0;
			while (!isInterrupted()) {
				boolean error = false;
				try {
					ByteBuffer buf = takeInputBuffer();
					if (buf == null) {
						break;
					}
					// Copying always starts at byte 0 of the caller's buffer, whatever position it
					// was left at.
					buf.position(0);
					boolean done = false;
					int limit = 0;
					while (!isInterrupted()) {
						// Counted per dequeue attempt, including attempts that time out.
						inFlightCount++;
						int inputBufferId = -1;
						try {
							// A negative id means the timeout passed with no buffer free; the else
							// branch then leaves the inner loop.
							inputBufferId = codec.dequeueInputBuffer(inputTimeoutUs);
						} catch (IllegalStateException e) {
							Log.i(TAG, getLogPrefix() + "inputthread: dequeueInputBuffer error occured.");
							e.printStackTrace();
							error = true;
						}
						if (inputBufferId >= 0) {
							ByteBuffer inputBuffer = codecBuffers.getInputBuffer(inputBufferId);
							limit = inputBuffer.limit();
							// Strictly less, so a chunk that exactly fills the codec buffer takes
							// the final branch and ends the buffer.
							if (limit < buf.remaining()) {
								done = false;
								inputBuffer.clear();
								// A bulk put from the backing array does not move buf, so its
								// position is advanced by hand on the next line.
								inputBuffer.put(buf.array(), buf.arrayOffset() + buf.position(), limit);
								buf.position(buf.position() + limit);
							} else { // end
								done = true;
								limit = buf.remaining();
								inputBuffer.clear();
								// put(buf) copies all remaining bytes and advances buf to its
								// limit.
								inputBuffer.put(buf);
							}

							int offset = getInputOffset();
							presentationTime = getPresentationTime();
							flags = getInputFlags();
							try {
								codec.queueInputBuffer(inputBufferId, offset, limit, presentationTime, flags);
								hasData = true;
							} catch (IllegalStateException e) {
								Log.i(TAG, getLogPrefix() + "inputthread: dequeueInputBuffer error occured...");
								e.printStackTrace();
								error = true;
							}

							if (done) {
								break;
							}
						} else {
							break;
						}
					} // endofwhile: inputdata

					// Once any chunk was queued the buffer returns to the free pool; otherwise it
					// goes back to the head of the input queue so it is tried first next time.
					if (hasData) {
						recycleBuffer(buf);
						hasData = false;
					} else {
						requeueInput(buf);
					}

					// A dequeue or queue failure ends the thread, but only after the buffer has
					// been returned above.
					if (error) {
						break;
					}

					Thread.sleep(1);

					// framesOut is advanced by the output thread, so the input side stops once the
					// output side reaches the frame limit.
					if (maxFrames > 0 && maxFrames <= framesOut) {
			            break;
			        }

				} catch (InterruptedException e) {
					Log.i(TAG, getLogPrefix() + "inputthread: interrupt occured.");
					e.printStackTrace();
					break;
				} catch (Exception e) {
					Log.i(TAG, getLogPrefix() + "inputthread: input thread error occured.");
					e.printStackTrace();
					break;
				}
			}
			// Marks the thread finished and wakes stop's 10 ms wait.
			pause();
			Log.i(TAG, getLogPrefix() + "inputthread: ---");
		}

	} // endof Inputthread

	class OutputThread extends CodecThread {

		@Override
		public void interrupt() {
			super.interrupt();
		}

		/**
		 * inFlightCount taken at the first timeout of an idle stretch; reset to 0 whenever an
		 * output buffer arrives.
		 */
		int pendingSnapshot = 0;
		boolean paused = false;
		/**
		 * Timeouts are counted toward retryLimit only after the first format change has been seen.
		 */
		boolean formatChanged = false;

		@Override
		public void run() {
			setPriority(MAX_PRIORITY);

			// One BufferInfo is reused; each dequeue overwrites its fields.
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			formatChanged = false;
			while (!isInterrupted()) {
				try {
					int outputBufferId = -1;
					try {
						outputBufferId = codec.dequeueOutputBuffer(info, outputTimeoutUs);
					} catch (IllegalStateException e) {
						Log.i(TAG, getLogPrefix() + "outputthread: dequeueOutputBuffer error occured.");
						e.printStackTrace();
						break;
					}
					if (outputBufferId >= 0) {
						idleCount = 0;
						pendingSnapshot = 0;

						// Samples can only be written to a started muxer, so the thread waits on
						// the muxer's monitor while it reports not started.
						if (muxer != null) {
							synchronized (muxer) {
								if (!muxer.isStarted()) {
									muxer.wait();
								}
							}
						}

						try {
							inFlightCount--;
							ByteBuffer out = codecBuffers.getOutputBuffer(outputBufferId);
							if (out != null) {
								// A size mismatch is only logged; the view is then clipped to
								// positions 0 through info.size.
								if (out.limit() != info.size) {
									Log.i(TAG, getLogPrefix() + "outputthread: output data size is incorrect. (" + out.limit() + "," + info.size);
								}
								out.position(0);
								out.limit(info.size);

								// Relay and muxer both return before the buffer is handed back to
								// the codec below.
								getSink().dispatchData(out);

								if (muxer != null) {
									muxer.writeSample(trackIndex, out, info);
								}
							}

							if (renderOutput) {
								// Passing true renders the buffer to the output surface the
								// decoder was configured with.
								codec.releaseOutputBuffer(outputBufferId, true /* render */);
							} else {
								codec.releaseOutputBuffer(outputBufferId, false /* render */);
							}
						} catch (Exception e) {
							Log.i(TAG, getLogPrefix() + "outputthread: getOutputBuffer error occured.");
							e.printStackTrace();
							try {
							if (renderOutput) {
								codec.releaseOutputBuffer(outputBufferId, true /* render */);
							} else {
								codec.releaseOutputBuffer(outputBufferId, false /* render */);
							}
						} catch (Exception e1) {
							Log.i(TAG, getLogPrefix() + "outputthread: releaseOutputBuffer error occured.");
							e1.printStackTrace();
							}
							break;
						}

						// With maxFrames 30, the thread exits after the 30th output buffer, and
						// the input thread sees the limit through framesOut.
						if (maxFrames <= 0) {
							// unlimited
						} else if (maxFrames <= ++framesOut) {
							break;
						}
					} else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						Log.i(TAG, getLogPrefix() + "outputthread: output format has changed.");

						// Re-reads the color format for decoders; the muxer track is added with
						// the new format and the muxer starts once every track is in.
						readOutputFormat();
						if (muxer != null) {
							muxer.addTrack(trackIndex, codec.getOutputFormat());

							if (muxer.allTracksAdded()) {
								muxer.startMuxer();
							}
						}
						codecBuffers.setCodec(codec);
						formatChanged = true;
					} else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {

						// Polling continues only while input still arrives through a surface or
						// the input thread; with neither, the thread exits.
						Log.i(TAG, getLogPrefix() + "outputthread: timeout.");

						if (inputSurfaceEnabled || inputThread != null) {
							if (pendingSnapshot == 0) {
								pendingSnapshot = inFlightCount;
							}

							Thread.sleep(1);

							if (formatChanged) {

								// With retryLimit 10, every tenth consecutive timeout compares
								// counts: a snapshot of 5 and inFlightCount 6 gives 5+1>=6, so
								// paused becomes true; inFlightCount 8 leaves it false.
								if (++idleCount >= retryLimit) {
									idleCount = 0;
									if (pendingSnapshot + 1 >= inFlightCount) {
										paused = true;
										pendingSnapshot = 0;
									} else {
										paused = false;
									}
									Log.i(TAG, String.format(getLogPrefix() + "outputthread: try again (pause:%b)", paused));
								}
							}

							// The sink is told to stop on every timeout while input is active.
							getSink().dispatchStop();
						} else {
							break;
						}
					} else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.i(TAG, getLogPrefix() + "outputthread: output buffers have changed.");
						// Rebinds CodecBuffers so later getOutputBuffer calls use the codec's
						// current output buffers.
						codecBuffers.setCodec(codec);
					} else {
						Log.i(TAG, getLogPrefix() + "outputthread: unexpected result from encoder. index : " + outputBufferId);
					}

					// Yields 1 ms on every pass, whatever the dequeue returned.
					Thread.sleep(1);

				} catch (InterruptedException e) {
					Log.i(TAG, getLogPrefix() + "outputthread: interrupt occured.");
					e.printStackTrace();
					break;
				} catch (Exception e) {
					Log.i(TAG, getLogPrefix() + "outputthread: output thread error occured.");
					e.printStackTrace();
					break;
				}
			}
			pause();
			Log.i(TAG, getLogPrefix() + "outputthread: ---");
		}
	}

	@Override
	public void finalize() {
		clearSink();
	}

	/**
	 * Opens with one-second timeouts, no frame limit, no output surface and no crypto.
	 */
	public boolean configureBuffers(int buffercount, int buffersize) {
		return openCodec(INPUT_TIMEOUT_DEFAULT, OUTPUT_TIMEOUT_DEFAULT, buffercount, buffersize, 0, null, null);
	}

	public boolean configureWithTimeouts(int inputtimeout, int outputtimeout, int buffercount,
			int buffersize) {
		return openCodec(inputtimeout, outputtimeout, buffercount, buffersize, 0, null, null);
	}

	/**
	 * A codec name from the subclass takes precedence over a lookup by MIME type. On failure the
	 * sink is cleared, which makes start refuse to start.
	 */
	private boolean setupCodec() throws IOException {
		boolean ret = true;

		try {
			String codecName = getCodecName();
			// An encoder is configured with CONFIGURE_FLAG_ENCODE, and any input surface must be
			// created after configure and before start.
			if (isEncoder) {
				if (codecName != null) {
					Log.i(TAG, getLogPrefix() + "codec name : " + codecName);
					codec = MediaCodec.createByCodecName(codecName);
				} else {
					Log.i(TAG, getLogPrefix() + "codec string : " + getCodecType());
					codec = MediaCodec.createEncoderByType(getCodecType());
				}
				codec.configure(createFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				if (inputSurfaceEnabled) {
					inputSurface = codec.createInputSurface();
				}
			} else {
				if (codecName != null) {
					Log.i(TAG, getLogPrefix() + "codec name : " + codecName);
					codec = MediaCodec.createByCodecName(codecName);
				} else {
					Log.i(TAG, getLogPrefix() + "codec string : " + getCodecType());
					codec = MediaCodec.createDecoderByType(getCodecType());
				}
				// A decoder renders to outputSurface when given one and may decrypt through
				// mediaCrypto.
				if (outputSurface != null) {
					codec.configure(createFormat(), outputSurface, mediaCrypto, 0);
				} else {
					codec.configure(createFormat(), null, mediaCrypto, 0);
				}
				readOutputFormat();
			}
			Log.i(TAG, getLogPrefix() + "rcodec info: " + codec.getName());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ret = false;
		}

		if (!ret) {
			releaseCodec();
			clearSink();
		}

		return ret;
	}

	/**
	 * Only decoders on track 1 record the color format; if the format can't be read, colorFormat
	 * falls back to 0.
	 */
	void readOutputFormat() {
		if (!isEncoder) {
			if (trackIndex == 1) {
				try {
					colorFormat = codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
					Log.i(TAG, getLogPrefix() + "rcodec color_format: " + colorFormat);
				} catch (IllegalStateException e) {
					colorFormat = 0;
					Log.i(TAG, getLogPrefix() + "can't get color_format.");
					e.printStackTrace();
				} catch (NullPointerException e) {
					colorFormat = 0;
					Log.i(TAG, getLogPrefix() + "can't get color_format.");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Refuses while started or before setEncoderMode has found a MIME type, then resets counters,
	 * builds a new Relay and sets up a fresh codec.
	 */
	public boolean openCodec(int inputTimeoutus, int outputTimeoutus, int buffercount,
			int buffersize, int framelimit, Surface surface, MediaCrypto crypto) {
		synchronized (lock) {
			if (isStarted() || !isConfigured()) {
				return false;
			}

			clearSink();
			framesOut = 0;
			idleCount = 0;

			// Each open makes a new Relay, so a listener set before this call is lost.
			createSink();

			inputTimeoutUs = inputTimeoutus;
			outputTimeoutUs = outputTimeoutus;
			retryLimit = INPUT_RETRY_DEFAULT;

			bufferCount = buffercount;
			bufferSize = buffersize;

			setFrameLimit(framelimit);
			outputSurface = surface;
			mediaCrypto = crypto;

			// A codec opened earlier but never started is released before a new one is made.
			releaseCodec();

			boolean ret = false;
			try {
				ret = setupCodec();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * Must be called before openCodec, because setupCodec creates the surface and start reads the
	 * flag when deciding whether to run an input thread.
	 */
	public void enableInputSurface() {
		inputSurfaceEnabled = true;
	}

	/**
	 * Null until an encoder with the surface enabled is opened, and again after stop.
	 */
	public Surface getInputSurface() {
		return inputSurface;
	}

	private void clearSink() {
		frameSink = null;
	}

	/**
	 * When both deques exist, pending filled buffers move back to the free pool; otherwise both
	 * are discarded and rebuilt. After stop both are null, so a start that follows stop always
	 * allocates bufferCount fresh direct buffers of bufferSize bytes.
	 */
	private void initCodecBuffers() {
		Log.i(TAG, "initCodecBuffers +");

	    if (inputBuffers == null || freeBuffers == null) {
	        Log.i(TAG, "initCodecBuffers: release buffers.");
	        releaseCodecBuffers();
	    } else {
	        Log.i(TAG, "initCodecBuffers: reset buffers. " + inputBuffers.size());
	        while (inputBuffers.size() > 0) {
	        	try {
					freeBuffers.put(inputBuffers.take());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	    }

		if (inputBuffers == null) {
			Log.i(TAG, "Alloc input buffers.");
			// A LinkedBlockingDeque needs a positive capacity, so bufferCount from openCodec must
			// be at least 1.
			inputBuffers = new LinkedBlockingDeque<ByteBuffer>(bufferCount);
		}
		if (freeBuffers == null) {
			Log.i(TAG, "Alloc free buffers");
			freeBuffers = new LinkedBlockingDeque<ByteBuffer>(bufferCount);
			for (int i = 0; i < bufferCount; i++) {
				freeBuffers.add(ByteBuffer.allocateDirect(bufferSize));
			}
		}

		Log.i(TAG, "initCodecBuffers - (" + inputBuffers.size() + "," + freeBuffers.size() + ")");
	}

	/**
	 * Releases the codec, if one is open, and forgets it.
	 */
	private void releaseCodec() {
		if (codec != null) {
			codec.release();
			codec = null;
		}
	}

	private void releaseCodecBuffers() {
		if (inputBuffers != null) {
			inputBuffers.clear();
		}
		inputBuffers = null;
		if (freeBuffers != null) {
			freeBuffers.clear();
		}
		freeBuffers = null;
	}

	/**
	 * Refuses when already started, and clears the sink when not ready, so openCodec must run
	 * again before a retry; the output thread starts before the input thread.
	 */
	public boolean start() {
		synchronized (lock) {
			if (isStarted()) {
				return false;
			}
			if (!isConfigured() || codec == null || inputTimeoutUs < 0
					|| outputTimeoutUs < 0 || frameSink == null) {
				clearSink();
				return false;
			}

			frameCount = 0;
			firstFrameTimeMs = 0;

			initCodecBuffers();
			if (inputBuffers == null || freeBuffers == null) {
				return false;
			}

			boolean ret = false;

			// MediaCodec buffers exist only after start, so CodecBuffers is built afterwards.
			codec.start();
			codecBuffers = new CodecBuffers(codec);
			if (outputThread == null) {
				outputThread = new OutputThread();
			}
			outputThread.startLoop();

			if (!inputSurfaceEnabled) {
				if (inputThread == null) {
					inputThread = new InputThread();
				}
				inputThread.startLoop();
			}

			started = true;
			ret = true;
			return ret;
		}
	}

	/**
	 * Without a started codec this only releases one that was opened. Otherwise it tears down in
	 * order: muxer, input thread, output thread, codec, buffer pools, input surface.
	 */
	public void stop() {
		synchronized (lock) {
			if (!isStarted()) {
				releaseCodec();
				return;
			}

			try {
				if (muxer != null) {
					Log.i(TAG, getLogPrefix() + "Muxer stop.");
					muxer.releaseMuxer();
					muxer = null;
				}
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "muxer already stopped: " + e.toString());
				e.printStackTrace();
			}

			try {
				if (inputThread != null) {
					Log.i(TAG, getLogPrefix() + "input thread stop.");
					// Re-interrupts every 10 ms until run reaches pause(), so the loop ends even
					// if one interrupt lands between checks.
					while (!inputThread.isPaused()) {
						inputThread.interrupt();
						synchronized (inputThread) {
							inputThread.waitFor(10);
						}
					}
					inputThread = null;
				}
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "input thread was already destroyed: " + e.toString());
				e.printStackTrace();
			}
			inputThread = null;

			try {
				if (outputThread != null) {
					Log.i(TAG, getLogPrefix() + "output thread stop.");
					while (!outputThread.isPaused()) {
						outputThread.interrupt();
						synchronized (outputThread) {
							outputThread.waitFor(10);
						}
					}
					outputThread = null;
				}
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "output thread was already destroyed: " + e.toString());
				e.printStackTrace();
			}
			outputThread = null;

			try {
				Log.i(TAG, getLogPrefix() + "MediaCodec stop.");
				// The codec is stopped only after both threads have finished, so no dequeue runs
				// against a stopping codec.
				codec.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "MediaCodec already stopped: " + e.toString());
				e.printStackTrace();
			}
			try {
				Log.i(TAG, getLogPrefix() + "MediaCodec release.");
				codec.release();
				codec = null;
			} catch (IllegalStateException e) {
				Log.i(TAG, getLogPrefix() + "MediaCodec stop or release.. error occured.");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "MediaCodec was already released.");
				e.printStackTrace();
			}
			codec = null;

			try {
				Log.i(TAG, getLogPrefix() + "CodecBuffers release.");
				// Dropping both pools makes the next start allocate new buffers.
				releaseCodecBuffers();
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "CodecBuffers was already released.");
				e.printStackTrace();
			}
			inputBuffers = null;
			freeBuffers = null;

			try {
				if (inputSurface != null) {
					Log.i(TAG, getLogPrefix() + "input surface release.");
					inputSurface.release();
					inputSurface = null;
				}
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "InputSurface was already released.");
				e.printStackTrace();
			}

			Log.i(TAG, getLogPrefix() + "stop rmscodec .");
			started = false;
		}
	}

	public boolean isStarted() {
		synchronized (lock) {
			return started;
		}
	}

	protected void setTrackIndex(int index) {
		trackIndex = index;
	}

	public String getCodecType() {
		return codecNames.getMimeType(trackIndex);
	}

	/**
	 * setTrackIndex must come first, because the MIME lookup here uses trackIndex.
	 */
	protected void setEncoderMode(boolean isencoder) {
		isEncoder = isencoder;
		if (getCodecType() != null) {
			isConfigured = true;
		}
	}

	/**
	 * openCodec overwrites this with its own framelimit argument.
	 */
	public void setFrameLimit(int framelimit) {
		maxFrames = framelimit;
	}

	protected boolean isConfigured() {
		return isConfigured;
	}

	abstract MediaFormat createFormat();

	protected void createSink() {
		frameSink = new Relay();
	}

	private Relay getSink() {
		return frameSink;
	}

	/**
	 * Returns false before openCodec, or after a failed setup or start has cleared the sink.
	 */
	public boolean setListener(Relay.Listener listener) {
		if (getSink() == null) {
			return false;
		}
		getSink().setListener(listener);
		return true;
	}

	/**
	 * Non-blocking: returns null when not started or when every buffer is out.
	 */
	public  synchronized ByteBuffer pollFreeBuffer() {
		synchronized (lock) {
			if (!isStarted() || codec == null) {
				return null;
			}

			ByteBuffer ret = null;
			try {
				ret = freeBuffers.poll();
			} catch (Exception e) {
				Log.i(TAG, getLogPrefix() + "freebuffer: poll() error occured.");
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * Returns true only when the buffer was queued for the codec. With bufferCount 4 and four
	 * buffers already waiting, a fifth goes back to the free pool if it has room and the call
	 * returns false, so the frame is dropped but the buffer is kept.
	 */
	public  synchronized boolean submitInput(ByteBuffer inputdata) {
		synchronized (lock) {
			boolean ret = false;
			if (!isStarted() || isInputPaused()) {
				return ret;
			}

			try {
				// Logs the frame count about every ten seconds; for example 300 frames over 10000
				// ms means about 30 frames per second.
				long current = System.currentTimeMillis();

				frameCount++;

				if (firstFrameTimeMs == 0) {
					Log.i(TAG, "[video_dbg] encoder input - first frame");
					firstFrameTimeMs = System.currentTimeMillis();
				} else if (current - firstFrameTimeMs > 10 * 1000) {
					Log.i(TAG, String.format("[video_dbg] encoder input - count : %d, elapsed : %d ms", frameCount, current - firstFrameTimeMs));

					firstFrameTimeMs = System.currentTimeMillis();
					frameCount = 0;
				}

				if (inputBuffers.size() < bufferCount) {
					inputBuffers.put(inputdata);
					ret = true;
				} else {
					if (freeBuffers.size() < bufferCount) {
						freeBuffers.put(inputdata);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * Exposed as a plain Queue so InputThread.interrupt can notify on it.
	 */
	private Queue getInputQueue() {
		return inputBuffers;
	}

	/**
	 * Blocks until a filled buffer arrives; an interrupt ends the wait with InterruptedException.
	 */
	private ByteBuffer takeInputBuffer() throws InterruptedException {
		return inputBuffers.take();
	}

	/**
	 * put blocks while the free pool is full.
	 */
	private void recycleBuffer(ByteBuffer buffer) throws InterruptedException {
		freeBuffers.put(buffer);
	}

	/**
	 * Puts the buffer at the head so it is retried next; if the deque is full, addFirst throws and
	 * the buffer goes to the free pool, and if that is full too it is dropped with an error log.
	 */
	private void requeueInput(ByteBuffer buffer) {
		try {
			inputBuffers.addFirst(buffer);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (freeBuffers.offer(buffer) == false) {
				Log.e(TAG, "FreeBufferQueue was full.");
			}
		}
	}

	private String getLogPrefix() {
		if (logPrefix == null) {
			logPrefix = String.format("rcodec (" + trackIndex + "): ");
		}
		return logPrefix;
	}

} // endofclass
