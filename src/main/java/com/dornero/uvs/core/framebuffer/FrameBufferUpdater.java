/*
 * Collects frame requests from callers, and wake-ups from the buffer's sink callback, into a
 * blocking queue. A worker thread drains the queue in batches to drive the attached FrameBuffer.
 * Each batch of real requests becomes one restart (the first time only) plus one update call. Temp
 * entries just wake the worker so it retries registering as sink, and it reports onReady once the
 * buffer is ready. attachBuffer and setCallback must precede startWorker, because the worker
 * dereferences both. stopWorker interrupts and joins the worker, then returns queued infos to the
 * pool.
 */
package com.dornero.uvs.core.framebuffer;

import android.util.Log;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.utils.Latch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class FrameBufferUpdater implements FrameBuffer.FrameSink {
    public static interface UpdateListener {
        /**
         * Called when the frame buffer reports it is ready after a flush
         */
        public void onReady();
    }

    FrameBuffer frameBuffer;
    UpdateListener callback;

    EncoderListener mediaListener = null;

    UpdateThread worker;
    BlockingQueue<FrameCaptureInfo> pending = new LinkedBlockingQueue<FrameCaptureInfo>();
    Latch workerStarted = new Latch();
    
    public FrameBufferUpdater(EncoderListener listener) {
		mediaListener = listener;
	}

    public synchronized void attachBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
		this.frameBuffer.setFrameCallback(mediaListener);
    }

    public void startWorker() {
        if (worker == null) {
            worker = new UpdateThread();
            worker.start();
            // Returns only after the worker thread has started running.
            workerStarted.await();
        }
    }

    public void stopWorker() {
        if (worker != null) {
            // The interrupt makes the blocking take() throw InterruptedException, which ends
            // run().
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // ignore
            }
            worker = null;
        }
        
        // empty the queue
        FrameCaptureInfo info;
        // Drained after the join, so no worker is still taking; each info goes back to the shared
        // pool.
        while ((info=pending.poll()) != null) {
            info.release();
        }
    }
    
    public void setCallback(UpdateListener cb) {
        this.callback = cb;
    }

    public void requestFrame(boolean incremental) {
        FrameCaptureInfo info = FrameCaptureInfo.obtainIncremental(incremental);
        if(!pending.offer(info)) {
			Log.e("FrambufferUpdater", "error");
        }
    }

    @Override
    public void onFrameAvailable() {
        // A temp entry requests no update; it only wakes the worker to retry the pending flush.
        FrameCaptureInfo info = FrameCaptureInfo.obtainTemp();
        if(!pending.offer(info)) {
			Log.e("FrambufferUpdater", "error");
        }
    }

    public void reconfigure(int width, int height, int dpi, int diagonalPx) {
        frameBuffer.reconfigure(width, height, dpi, diagonalPx);
    }

    public FrameData getEncoderInfo() {
        return frameBuffer.getCurrentFrame();
    }

    /**
     * Only the first sendFrame restarts the buffer. Nothing resets this flag, so restarting the
     * worker doesn't restart the buffer again.
     */
    boolean firstFrame = true;

    private void sendFrame(boolean incremental) {
        if (firstFrame) {
            frameBuffer.restart();
            firstFrame = false;
        }
        // force is true only when at least one request in the batch was non-incremental.
        frameBuffer.forceUpdate(!incremental);
    }

    public void setPaused(boolean pause, int reason) {
        if (pause) {
        	
            frameBuffer.pauseUpdates();
        } else {
            frameBuffer.resumeUpdates();
        }
    }

    private class UpdateThread extends Thread {

        boolean allIncremental = true;
        /**
         * Set after frames are sent and kept until addListener accepts this updater, so later
         * wake-ups retry the flush.
         */
        boolean pendingFlush = false;

        @Override
        public void run() {
            workerStarted.countDown(); // open latch
            try {
                for (;;) {
                    // One non-incremental request in a batch makes the whole batch a forced
                    // update.
                    allIncremental = true;
                    // a pending frame is waiting
                    FrameCaptureInfo info = pending.take();

                    if (info.isTemp()) {
                        info.release();
                    } else {
                        // Example: requests incremental, full, incremental give true & false &
                        // true = false, so one forced update is sent.
                        allIncremental &= info.isIncremental();
                        info.release();

                        // keep processing events in the queue
                        while((info = pending.poll()) != null) {
                            allIncremental &= info.isIncremental();
                            info.release();

                        }

                        sendFrame(allIncremental);
                        pendingFlush = true;
                    }

                    // have we sent off some frames
                    if(pendingFlush) {
                        // try and flush
                        if (frameBuffer.addListener(FrameBufferUpdater.this)) {
                            if (frameBuffer.isReady()) {
                                callback.onReady();
                            }
                            pendingFlush = false;
                        }
                    }
                }
            } catch(InterruptedException e) {
                // exit
            }
        }
    }
}
