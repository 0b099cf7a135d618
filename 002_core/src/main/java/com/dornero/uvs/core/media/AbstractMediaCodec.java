/*
 * Runs an Android MediaCodec as an encoder or a decoder, fed and drained by two worker threads.
 * Subclasses set the codec type and then the encoder mode, which marks the object configured.
 * startCodec then creates and configures the codec, and startStreaming starts it, builds a pool of
 * direct buffers and launches the output thread, plus the input thread unless an input surface is
 * used. Callers take a buffer with getFreeBuffer, fill it and pass it to submitInput. The input
 * thread copies it into codec input buffers and recycles it, while the output thread hands codec
 * output to the listener and, when set, the muxer. Lifecycle calls synchronize on lock, and stop
 * ends both threads before stopping and releasing the codec.
 */
package com.dornero.uvs.core.media;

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
 * Subclasses supply the format, the codec name, and the offset, timestamp and flags that the input
 * thread reads for every chunk it queues.
 */
public abstract class AbstractMediaCodec {
    /**
     * Stays -1 until setCodecType runs; it picks the MIME type, the log prefix and the muxer
     * track.
     */
    protected int codecType = -1;
    protected MediaCodec codec = null;
    /**
     * Chooses between the encoder path (CONFIGURE_FLAG_ENCODE, optional input surface) and the
     * decoder path (optional output surface and crypto) in configureCodec.
     */
    private boolean isEncoder = false;
    /**
     * Microseconds passed to dequeueInputBuffer; startStreaming refuses to run while this or
     * outputTimeoutUs is still negative, so startCodec must set both first.
     */
    protected int inputTimeoutUs = -1;
    protected int outputTimeoutUs = -1;
    //input,output queue size
    private int bufferCount;
    /**
     * Capacity in bytes of each direct buffer that initBuffers puts in the free pool.
     */
    private int bufferSize;
    /**
     * Number of consecutive output timeouts, after a format change, before the output thread
     * re-evaluates its pause state; startCodec sets it from maxRetries.
     */
    private int retryLimit;
    /**
     * Looks up codec input and output ByteBuffers by index; it is rebuilt on each startStreaming
     * and re-pointed at the codec when the output format or buffers change.
     */
    private CodecBuffers bufferHelper = null;
    /**
     * Becomes true only at the end of a successful startStreaming and false at the end of stop; it
     * is read under lock through isRunning.
     */
    private boolean running = false;
    /**
     * Set by setEncoderMode once the codec type maps to a MIME type; startCodec and startStreaming
     * both refuse to work while it is false.
     */
    private boolean configured = false;



    /**
     * Guards the lifecycle methods and input submission; the worker threads never take it, so stop
     * can wait for them while holding it.
     */
    private Object lock = new Object();
    private InputThread inputThread = null;
    private OutputThread outputThread = null;
    /**
     * Empty direct buffers waiting to be handed out by getFreeBuffer; bounded to bufferCount.
     */
    private BlockingDeque<ByteBuffer> freeBuffers = null;
    /**
     * Filled buffers waiting for the input thread; bounded to bufferCount, so addFirst throws when
     * it is full.
     */
    private BlockingDeque<ByteBuffer> pendingInput = null;
    /**
     * Replaced with a new holder by startCodec and cleared when configuration fails; the output
     * thread dispatches buffers and end notices through it.
     */
    protected CodecListenerHolder listener = null;

    /**
     * When non-null, the output thread waits for it to start, writes every output sample to it and
     * adds a track on a format change; stop releases it.
     */
    private MuxerWrapper muxer = null;
    private MimeTypeMap mimeTypeMap = new MimeTypeMap();

    //End of input data?
    private boolean inputClosed = false;
    //Log tag
    private final String TAG = "RCODEC";
    /**
     * Built from codecType on first use and then cached, so a later setCodecType does not change
     * it.
     */
    private String logPrefix = null;
    //In count
    private int inFlightCount = 0;
    //number of frame
    private int frameLimit = 0;
    /**
     * Output buffers counted toward frameLimit by the output thread; startCodec resets it, and so
     * does reaching the limit.
     */
    private int framesProcessed = 0;

    //Input frames counted since the last debug log
    int frameCount = 0;
    /**
     * Start of the current ten-second input logging window; 0 means no frame has arrived since
     * startStreaming.
     */
    long firstFrameTimeMs = 0L;

    private final int maxAttempts = 10;
    private final int maxRetries = 10;
    private final int maxFrameSize = 100000;
    /**
     * One second, in microseconds, for both timeouts when configureBuffers is used.
     */
    private final int defaultInputTimeoutUs = 1000 * 1000;
    private final int defaultOutputTimeoutUs = 1000 * 1000;

    protected MediaFormat format = null;
    private final boolean useCompat = false;
    private final boolean useHardware = true;
    private final boolean useAsync = true;
    /**
     * Stays -1 until a video decoder reads it from its output format; set to 0 when that query
     * throws.
     */
    private int colorFormat = -1;
    /**
     * When true, an encoder creates an input surface during configureCodec and startStreaming
     * skips the input thread.
     */
    protected boolean useInputSurface = false;
    /**
     * Passed as the render flag of releaseOutputBuffer, so output goes to the configured surface
     * when true.
     */
    protected boolean renderToSurface = false;

    private Surface inputSurface = null;
    /**
     * Decoders are configured to render into this surface when it is non-null.
     */
    private Surface outputSurface = null;
    /**
     * Passed to configure for decoders only.
     */
    private MediaCrypto mediaCrypto = null;
    /**
     * Consecutive output timeouts since the last check; each output buffer resets it.
     */
    private int pauseCount = 0;


    //Is produce input queue close?
    private boolean isInputClosed() { return inputClosed; }

    /**
     * Only drops the listener reference; the codec and threads are not touched here.
     */
    @Override
    public void finalize() { clearListener(); }

    //start codec synchronously
    public boolean configureBuffers(int bufferCount, int bufferSize) {
        // Uses one-second timeouts, no frame limit, and no output surface or crypto; like
        // startCodec, it returns false when running or not configured.
        return startCodec(defaultInputTimeoutUs, defaultOutputTimeoutUs, bufferCount, bufferSize, 0, null, null);
    }

    //start codec synchronously
    public boolean startWithTimeouts(int in, int out, int bufferCount, int bufferSize) {
        // in and out are microsecond timeouts for dequeuing input and output buffers.
        return startCodec(in, out, bufferCount, bufferSize, 0, null, null);
    }

    //Set codec encoder
    private boolean configureCodec() throws IOException {
        // Returns false on IllegalArgument, NullPointer or IllegalState exceptions from creating
        // or configuring the codec; an IOException from creation is thrown to startCodec instead.
        boolean ret = true;

        try {
            String codecName;
            // A non-null name selects one codec; null falls back to creating one by MIME type.
            codecName = getCodecName();

            //Set encoder, decoder
            if (isEncoder) {
                if (codecName != null) {
                    Log.i(TAG, getLogPrefix() + "codec name : " + codecName);
                    this.codec = MediaCodec.createByCodecName(codecName);
                } else {
                    Log.i(TAG, getLogPrefix() + "codec string : " + getMimeType());
                    this.codec = MediaCodec.createEncoderByType(getMimeType());
                }
                // Encoders get no surface and no crypto; the format comes from the subclass.
                this.codec.configure(getFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                //set input surface
                if (useInputSurface)
                    inputSurface = codec.createInputSurface();

            } else {
                if (codecName != null) {
                    Log.i(TAG, getLogPrefix() + "codec name : " + codecName);
                    this.codec = MediaCodec.createByCodecName(codecName);
                } else {
                    Log.i(TAG, getLogPrefix() + "codec string : " + getMimeType());
                    this.codec = MediaCodec.createDecoderByType(getMimeType());
                }
                // Decoders take the optional surface and crypto passed to startCodec.
                if (outputSurface != null) {
                    this.codec.configure(getFormat(), outputSurface, mediaCrypto, 0);
                } else {
                    this.codec.configure(getFormat(), null, mediaCrypto, 0);
                }
                readColorFormat();
            }
            Log.i(TAG, getLogPrefix() + "rcodec info: " + this.codec.getName());

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            ret = false;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            ret = false;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            ret = false;
        }

        // On failure the listener is also cleared, so addListener returns false and startStreaming
        // refuses until startCodec succeeds.
        if (ret == false) {
            clearListener();
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
        }

        return ret;
    }

    /**
     * Called after configuring a decoder and again on each output format change, when the color
     * format becomes known.
     */
    void readColorFormat() {

        //Only video (type 1) decoders report a color format
        if ((isEncoder == false) && codecType == 1) {
            try {

                colorFormat = this.codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
                Log.i(TAG, getLogPrefix() + "rcodec color_format: " + colorFormat);

            } catch (IllegalStateException ex) {
                // 0 marks a failed query, as opposed to -1 for never read.
                colorFormat = 0;
                Log.i(TAG, getLogPrefix() + "can't get color_format.");
                ex.printStackTrace();
            }
        }

    }

    //Start codec synchronously
    public boolean startCodec(int inputTimeout, int outputTimeout, int bufferCount, int bufferSize, int aFrameLimit, Surface output, MediaCrypto crypto) {
        // Requires a configured, stopped codec; it resets the counters, installs a fresh listener
        // holder, stores the settings and builds the codec, returning whether that worked.
        synchronized (lock) {
            if (isRunning() || isConfigured() == false) return false;

            boolean ret = false;

            clearListener();

            framesProcessed = 0;

            pauseCount = 0;

            // The new holder drops any listener from an earlier run, so addListener must be called
            // after this method.
            createListener();

            this.inputTimeoutUs = inputTimeout;
            this.outputTimeoutUs = outputTimeout;
            // retryLimit is fixed at maxRetries, here ten timeouts.
            this.retryLimit = maxRetries;

            this.bufferCount = bufferCount;
            this.bufferSize = bufferSize;

            this.outputSurface = output;
            this.mediaCrypto = crypto;

            // A limit of 0 or less means output is not limited.
            setFrameLimit(aFrameLimit);

            // A codec configured earlier but never streamed is released before a new one is made.
            if (codec != null) {
                codec.release();
                codec = null;
            }

            try {
                // An IOException is only logged, leaving ret false.
                ret = configureCodec();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Must be called before startCodec, because the surface is made only inside configureCodec and
     * only for encoders.
     */
    public void enableInputSurface() {

        useInputSurface = true;
    }

    /**
     * Null until an encoder is configured with input-surface mode, and again after stop.
     */
    public Surface getInputSurface() {
        return this.inputSurface;
    }

    private void clearListener() { listener = null; }

    /**
     * If both deques exist, pending buffers are moved back so the pool regains its full count;
     * otherwise both are dropped and rebuilt. For example, bufferCount 3 and bufferSize 65536
     * allocate three direct buffers totalling 196,608 bytes.
     */
    private void initBuffers() {
        Log.i(TAG, "initCodecBuffers +");

        if (pendingInput == null || freeBuffers == null) {
            Log.i(TAG, "initCodecBuffers: release buffers.");
            releaseBuffers();
        } else {
            Log.i(TAG, "initCodecBuffers: reset buffers. " + pendingInput.size());
            while (pendingInput.size() > 0) {
                ByteBuffer bBuff;

                try {
                    bBuff = pendingInput.take();
                    freeBuffers.put(bBuff);
                    bBuff = null;

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (pendingInput == null) {
            Log.i(TAG, "Alloc input buffers.");
            // Capacity bufferCount lets submitInput and requeueInput check for a full queue.
            this.pendingInput = new LinkedBlockingDeque<>(this.bufferCount);
        }

        if (freeBuffers == null) {
            Log.i(TAG, "Alloc free buffers");

            this.freeBuffers = new LinkedBlockingDeque<>(this.bufferCount);

            for (int i = 0; i < this.bufferCount; i++) {
                this.freeBuffers.add(ByteBuffer.allocateDirect(this.bufferSize));
            }
        }

        Log.i(TAG, "initCodecBuffers - (" +pendingInput.size()+","+freeBuffers.size() +")");
    }

    /**
     * Both deques end up null, so the next initBuffers allocates fresh buffers.
     */
    private void releaseBuffers() {
        if (pendingInput != null)
            pendingInput.clear();

        pendingInput = null;

        if (freeBuffers != null)
            freeBuffers.clear();

        freeBuffers = null;
    }

    //Start MediaCodec and thread
    public boolean startStreaming() {
        synchronized (lock) {
            // codec, the timeouts and listener are all set by a successful startCodec, so that
            // call must come first; any failed check also clears the listener.
            if (isRunning() || isConfigured() == false || codec == null || inputTimeoutUs < 0 || outputTimeoutUs < 0 || listener == null) {
                clearListener();
                return false;
            }

            frameCount = 0;
            firstFrameTimeMs = 0;
            initBuffers();

            if (pendingInput == null || freeBuffers == null)
                return false;

            //Start MediaCodec
            codec.start();
            // The codec is started before this helper is built and before any worker dequeues,
            // since dequeuing from a MediaCodec that has not been started throws
            // IllegalStateException.
            bufferHelper = new CodecBuffers(codec);

            //Start Output thread
            if (outputThread == null) outputThread = new OutputThread();
            // The output thread starts even in input-surface mode, because encoded output must
            // still be drained.
            outputThread.startThread();

            if (false == useInputSurface) {
                //Start Input thread
                if (inputThread == null) inputThread = new InputThread();
                inputThread.startThread();
            }

            // Only now do getFreeBuffer and submitInput start accepting calls.
            running = true;

            return true;
        }
    }

    //Stop MediaCodec and thread
    public void stop() {
        // When not running, only a configured codec is released. Otherwise the order is muxer,
        // input thread, output thread, codec stop, codec release, buffers, input surface. The
        // threads end first so none of them calls into the codec while it stops.
        synchronized (lock) {
            if (!isRunning()) {
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                return;
            }

            try {
                if (muxer != null) {
                    Log.i(TAG, getLogPrefix() + "Muxer stop.");
                    muxer.releaseMuxer();
                    muxer = null;
                }
            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "muxer already stopped: " + ex.toString());
                ex.printStackTrace();
            }

            try {
                if (inputThread != null) {
                    Log.i(TAG, getLogPrefix() + "input thread stop.");

                    // Interrupting wakes the blocking take; each pass waits up to 10 ms, and
                    // finish wakes the wait early, until done is set.
                    while (!inputThread.isDone()) {
                        inputThread.interrupt();

                        synchronized (inputThread)
                        {
                            inputThread.waitFor(10);
                        }
                    }

                    inputThread = null;
                }
            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "input thread was already destroyed: " + ex.toString());
                ex.printStackTrace();
            }
            inputThread = null;

            try {
                if (outputThread != null) {
                    Log.i(TAG, getLogPrefix() + "output thread stop.");

                    // The output thread notices the interrupt after dequeueOutputBuffer returns,
                    // within outputTimeoutUs, or at its 1 ms sleep.
                    while (!outputThread.isDone()) {
                        outputThread.interrupt();

                        synchronized (outputThread)
                        {
                            outputThread.waitFor(10);
                        }
                    }

                    outputThread = null;
                }
            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "output thread was already destroyed: " + ex.toString());
                ex.printStackTrace();
            }
            outputThread = null;

            try {
                Log.i(TAG, getLogPrefix() + "MediaCodec stop.");
                // A failed stop is only logged, so release is still attempted.
                codec.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "MediaCodec already stopped: " + ex.toString());
                ex.printStackTrace();
            }

            try {
                Log.i(TAG, getLogPrefix() + "MediaCodec release.");
                codec.release();
                codec = null;
            } catch (IllegalStateException ex) {
                Log.i(TAG, getLogPrefix() + "MediaCodec stop or release.. error occured.");
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "MediaCodec was already released.");
                ex.printStackTrace();
            }
            // The field is cleared even if release threw, so the next startCodec creates a new
            // codec.
            codec = null;

            try {
                Log.i(TAG, getLogPrefix() + "CodecBuffers release.");
                releaseBuffers();
            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "CodecBuffers was already released.");
                ex.printStackTrace();
            }
            pendingInput = null;
            freeBuffers = null;

            try {
                if (inputSurface != null) {
                    Log.i(TAG, getLogPrefix() + "input surface release.");
                    inputSurface.release();
                    inputSurface = null;
                }
            }
            catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "InputSurface was already released.");
                ex.printStackTrace();
            }

            Log.i(TAG, getLogPrefix() + "stop rmscodec .");
            running = false;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Read by configureCodec when the codec is configured.
     */
    abstract MediaFormat getFormat();

    /**
     * This, getPresentationTimeUs and getFlags are read for every chunk queued, so one submitted
     * buffer split into chunks asks for each value once per chunk.
     */
    abstract int getBufferOffset();

    abstract long getPresentationTimeUs();

    abstract int getFlags();

    /**
     * Returning null selects creation by MIME type.
     */
    abstract String getCodecName();

    /**
     * Must come before setEncoderMode, which checks the MIME type for this value.
     */
    protected void setCodecType(int aCodecType) {
        codecType = aCodecType;
    }

    /**
     * setEncoderMode treats a null result as an unsupported type.
     */
    public String getMimeType() {
        return mimeTypeMap.getMimeType(codecType);
    }

    /**
     * configured is only ever set to true here, never back to false.
     */
    protected void setEncoderMode(boolean mode) {
        isEncoder = mode;
        if (getMimeType() != null)
            configured = true;
    }

    /**
     * Both threads compare it with framesProcessed; 0 or less turns the check off.
     */
    public void setFrameLimit(int limit) {
        this.frameLimit = limit;
    }

    protected boolean isConfigured() {
        return configured;
    }

    protected void createListener() { listener = new CodecListenerHolder(); }

    private CodecListenerHolder getListener() { return listener; }

    /**
     * Returns false before startCodec or after a failed configuration, because there is no holder
     * to attach to.
     */
    public boolean addListener(CodecListenerHolder.Listener l) {
        if (getListener() == null) return false;
        getListener().setListener(l);
        return true;
    }

    /**
     * Non-blocking: returns null when not running or when the pool is empty. The input thread
     * resets position to 0 and sends up to limit, so the caller should set limit to the data
     * length before submitting.
     */
    public synchronized ByteBuffer getFreeBuffer() {
        synchronized (lock) {
            if (isRunning() == false || null == codec) return null;

            ByteBuffer buff = null;

            try {
                buff = freeBuffers.poll();

            } catch (Exception ex) {
                Log.i(TAG, getLogPrefix() + "freebuffer: poll() error occured.");
                ex.printStackTrace();
            }

            return buff;
        }
    }

    /**
     * Returns true when the buffer is queued. If the pending queue is full, the buffer goes back
     * to the free pool and false is returned. If both are full, false is returned and neither
     * queue keeps it.
     */
    public synchronized boolean submitInput(ByteBuffer input) {
        synchronized (lock) {
            if (isRunning() == false || isInputClosed()) return false;

            boolean ret = false;

            try {
                // DEBUG
                long cur_time = System.currentTimeMillis();
                ++frameCount;

                // Counts frames per window of 10,000 ms; 300 frames in one window log a count of
                // 300, then the count and the start time reset.
                if (firstFrameTimeMs == 0) {
                    Log.i(TAG, "[video_dbg] encoder input - first frame");
                    firstFrameTimeMs = System.currentTimeMillis();
                } else if (cur_time - firstFrameTimeMs > 1000 * 10) {
                    Log.i(TAG, String.format("[video_dbg] encoder input - count : %d, elapsed : %d ms", frameCount, cur_time - firstFrameTimeMs));
                    firstFrameTimeMs = System.currentTimeMillis();
                    frameCount = 0;
                }

                // Both checks run under lock, and the only other writer is requeueInput on the
                // input thread.
                if (pendingInput.size() < this.bufferCount) {
                    pendingInput.put(input);
                    ret = true;
                } else if (freeBuffers.size() < this.bufferCount) {
                    freeBuffers.put(input);
                    ret = false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Used as the monitor that InputThread.interrupt notifies.
     */
    private Queue getInputQueue() { return pendingInput; }

    /**
     * Blocks until a buffer is queued and throws InterruptedException when the thread is
     * interrupted.
     */
    private ByteBuffer takeInput() throws InterruptedException { return pendingInput.take(); }

    private void returnFreeBuffer(ByteBuffer input) throws InterruptedException { freeBuffers.put(input); }

    /**
     * Puts an unsent buffer back at the head so it is tried again before newer input. When the
     * pending queue is full, addFirst throws and the buffer goes to the free pool instead, with
     * its data not sent.
     */
    private void requeueInput(ByteBuffer input) {
        try {
            pendingInput.addFirst(input);

        } catch (IllegalStateException ex) {
            ex.printStackTrace();

            if (!freeBuffers.offer(input))
                Log.e(TAG, "FreeBufferQueue was full.");
        }
    }

    /**
     * The prefix is built by concatenation; String.format has no arguments to fill.
     */
    private String getLogPrefix() {
        if (logPrefix == null)
            logPrefix = String.format("rcodec (" + codecType + "): ");
        return logPrefix;
    }

    /**
     * done starts true, so a thread that was never started reads as finished. startThread clears
     * it before start, and finish sets it and wakes waitFor.
     */
    class CodecThread extends Thread {
        private boolean started = false;
        private boolean done = true;

        private Object monitor = new Object();

        /**
         * Returns after millis or when finish notifies the monitor; an interruption of the waiting
         * thread is only logged.
         */
        void waitFor(int millis) {
            synchronized (monitor) {
                try {
                    monitor.wait(millis);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }


        void startThread() {
            done = false;

            start();
        }

        void finish() {
            done = true;

            synchronized (monitor) {
                monitor.notifyAll();
            }
        }

        boolean isDone() {
            return done;
        }
    }

    class InputThread extends CodecThread {
        /**
         * Besides the normal interrupt, it wakes any thread waiting on the pending queue's
         * monitor; take itself ends with InterruptedException.
         */
        public void interrupt() {
            super.interrupt();

            synchronized (getInputQueue())
            {
                getInputQueue().notifyAll();
            }
        }

        /**
         * For each taken buffer, it dequeues codec input buffers and copies successive slices
         * until the whole buffer is sent, a dequeue times out, or an error sets exiting.
         */
        public void run() {
            setPriority(Thread.MAX_PRIORITY);

            ByteBuffer input = null;
            boolean exiting = false;

            while (!isInterrupted()) {

                try {
                    input = takeInput();

                    if (input == null)
                        break;

                    // Sending always starts at position 0, whatever position the caller left.
                    input.position(0);

                    boolean queued = false;

                    while (!isInterrupted()) {
                        // Counts every dequeue attempt, including ones that time out; the output
                        // thread compares this count with idleSnapshot.
                        inFlightCount++;

                        //Get Input Buffer ID
                        int index = -1;

                        try {
                            index = codec.dequeueInputBuffer(inputTimeoutUs);
                        } catch (IllegalStateException ex) {
                            Log.i(TAG, getLogPrefix() + "inputthread: dequeueInputBuffer error occured.");
                            ex.printStackTrace();
                            exiting = true;
                        }

                        // A negative index, from a timeout or after an exception, ends this
                        // buffer; it is requeued only if no chunk was queued.
                        if (index < 0)
                            break;

                        //Get Input Buffer
                        ByteBuffer aInputBuffer = bufferHelper.getInputBuffer(index);
                        // The codec buffer's limit is used as the chunk size.
                        int ndx = aInputBuffer.limit();

                        //Copy as much of the remaining input as fits into the codec buffer
                        boolean eof = false;
                        // Example: a codec limit of 4096 and 10000 bytes remaining. Passes one and
                        // two copy 4096 bytes each, advancing input to 8192. Pass three copies the
                        // last 1808 and sets eof. The duplicate limits the slice without changing
                        // input's own limit.
                        if (ndx < input.remaining()) {
                            aInputBuffer.clear();
                            ByteBuffer chunk = input.duplicate();
                            chunk.limit(input.position() + ndx);
                            aInputBuffer.put(chunk);
                            int pos = input.position();
                            input.position(pos + ndx);
                        } else {
                            // Input that fits exactly also lands here and ends the loop after it
                            // is queued.
                            ndx = input.remaining();
                            aInputBuffer.clear();
                            aInputBuffer.put(input);
                            eof = true;
                        }

                        int offset = getBufferOffset();
                        long pts = getPresentationTimeUs();
                        int flags = getFlags();

                        //Enqueue Input Buffer
                        try {
                            // Each chunk is queued as ndx bytes from the subclass offset.
                            codec.queueInputBuffer(index, offset, ndx, pts, flags);
                            queued = true;
                        } catch (IllegalStateException ex) {
                            Log.i(TAG, getLogPrefix() + "inputthread: dequeueInputBuffer error occured...");
                            ex.printStackTrace();
                            exiting = true;
                        }

                        if (eof)
                            break;
                    }

                    // If at least one chunk was queued, the whole buffer returns to the free pool,
                    // even when a later dequeue timed out before its remainder was sent.
                    if (queued)
                        returnFreeBuffer(input);
                    else
                        requeueInput(input);

                    if (exiting)
                        break;

                    // The 1 ms sleep yields the CPU and is also a point where an interrupt is
                    // seen.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    Log.i(TAG, getLogPrefix() + "inputthread: interrupt occured.");
                    ex.printStackTrace();
                    break;
                } catch (Exception ex) {
                    Log.i(TAG, getLogPrefix() + "inputthread: input thread error occured.");
                    ex.printStackTrace();
                    break;
                }

                // framesProcessed is counted by the output thread, so input stops once that count
                // has reached frameLimit.
                if (frameLimit > 0 && (frameLimit <= framesProcessed)) {
                    break;
                }
            }

            // finish runs on every exit path, so the wait loop in stop ends.
            finish();

            Log.i(TAG, getLogPrefix() + "inputthread: ---");
        }
    }

    class OutputThread extends CodecThread {
        /**
         * inFlightCount captured at the first timeout of an idle stretch; 0 means no snapshot, and
         * each output buffer clears it.
         */
        int idleSnapshot = 0;
        /**
         * Only logged in this file.
         */
        boolean paused = false;
        /**
         * Pause checks start only after the first output format change.
         */
        boolean formatChanged = false;

        public void interrupt() {
            super.interrupt();
        }

        @Override
        public void run() {
            setPriority(Thread.MAX_PRIORITY);

            // One BufferInfo is reused for every dequeue.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            formatChanged = false;

            while (!isInterrupted()) {
                try {
                    int index;

                    try {
                        index = codec.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                    } catch (IllegalStateException ex) {
                        Log.i(TAG, getLogPrefix() + "outputthread: dequeueOutputBuffer error occured.");
                        ex.printStackTrace();
                        break;
                    }

                    if (index >= 0) {
                        pauseCount = 0;
                        idleSnapshot = 0;

                        // Blocks until the muxer has started; wait needs the muxer's monitor,
                        // hence the synchronized block.
                        if (muxer != null) {
                            synchronized (muxer) {
                                if (muxer.isStarted() == false)
                                    muxer.wait();
                            }
                        }

                        ByteBuffer output;

                        try {
                            // Each output buffer cancels one counted input attempt.
                            inFlightCount--;

                            output = bufferHelper.getOutputBuffer(index);

                            if (output != null) {
                                // A size mismatch is only logged; the window is then forced to run
                                // from 0 to bufferInfo.size, and bufferInfo.offset is not applied.
                                if (output.limit() != bufferInfo.size)
                                    Log.i(TAG, getLogPrefix() + "outputthread: output data size is incorrect. (" + output.limit() + "," + bufferInfo.size);

                                output.position(0);
                                output.limit(bufferInfo.size);

                                //Notify output
                                getListener().dispatchBuffer(output);

                                //Muxing
                                if (muxer != null)
                                    muxer.writeSample(codecType, output, bufferInfo);
                            }


                            // The listener and muxer use the buffer before it goes back to the
                            // codec; after releaseOutputBuffer the codec may reuse it, so data
                            // needed later must be copied during dispatch.
                            if (renderToSurface) {
                                codec.releaseOutputBuffer(index, true);
                            } else {
                                codec.releaseOutputBuffer(index, false);
                            }


                        } catch (Exception ex) { //getOutputBuffer or releaseOutputBuffer got an exception
                            Log.i(TAG, getLogPrefix() + "outputthread: getOutputBuffer error occured.");
                            ex.printStackTrace();

                            // The index is still given back so the codec does not keep it, and
                            // then the thread exits.
                            try {
                                if (renderToSurface)
                                    codec.releaseOutputBuffer(index, true);
                                else
                                    codec.releaseOutputBuffer(index, false);

                            } catch (Exception ex2) {
                                Log.i(TAG, getLogPrefix() + "outputthread: releaseOutputBuffer error occured.");
                                ex2.printStackTrace();
                            }
                            break;
                        }

                        //FRAME LIMIT CHECK
                        if (frameLimit > 0 && (frameLimit <= ++framesProcessed)) {
                            // Example: with frameLimit 300, the 300th output buffer resets the
                            // count to 0 and ends this thread.
                            framesProcessed = 0;

                            break;
                        }
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The new format gives the color format and the muxer track; the muxer
                        // starts once every track has been added.
                        Log.i(TAG, getLogPrefix() + "outputthread: output format has changed.");
                        readColorFormat();


                        if (muxer != null) {
                            muxer.addTrack(codecType, codec.getOutputFormat());
                            if (muxer.allTracksAdded())
                                muxer.start();
                        }
                        bufferHelper.setCodec(codec);
                        formatChanged = true;
                    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // In byte-buffer mode this thread exits when inputThread is null, which
                        // stop sets after the input thread has finished.
                        Log.i(TAG, getLogPrefix() + "outputthread: timeout.");

                        if (!useInputSurface) {
                            if (inputThread == null)
                                break;
                        }

                        // The first timeout of an idle stretch records how many input attempts
                        // were counted.
                        if (idleSnapshot == 0) {
                            idleSnapshot = inFlightCount;
                        }

                        Thread.sleep(1);

                        // Example with retryLimit 10: on the tenth timeout after a format change,
                        // a snapshot of 5 and a count of 6 give 5 + 1 >= 6, so paused is true and
                        // the snapshot clears; a count of 8 gives paused false.
                        if (formatChanged && (++pauseCount >= retryLimit)) {
                            pauseCount = 0;

                            if ((idleSnapshot + 1) >= inFlightCount) {
                                paused = true;
                                idleSnapshot = 0;
                            } else {
                                paused = false;
                            }

                            // After this check, dispatchEnd is sent on every timeout, not only at
                            // the end of the stream.
                            Log.i(TAG, String.format(getLogPrefix() + "outputthread: try again (pause:%b)", paused));
                        }

                        //Notify data end.
                        getListener().dispatchEnd();

                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.i(TAG, getLogPrefix() + "outputthread: output buffers have changed.");
                        // Buffer lookups are re-pointed at the codec.
                        bufferHelper.setCodec(codec);
                    } else {
                        // Any other negative index is logged and the loop continues.
                        Log.i(TAG, getLogPrefix() + "outputthread: unexpected result from encoder. index : " + index);
                    }

                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    Log.i(TAG, getLogPrefix() + "outputthread: interrupt occured.");
                    ex.printStackTrace();
                    break;
                } catch (Exception ex) {
                    Log.i(TAG, getLogPrefix() + "outputthread: output thread error occured.");
                    ex.printStackTrace();
                    break;
                }
            }
            // As with input, finish runs on every exit so stop stops waiting.
            finish();
            Log.i(TAG, getLogPrefix() + "outputthread: ---");
        }
    }

}
