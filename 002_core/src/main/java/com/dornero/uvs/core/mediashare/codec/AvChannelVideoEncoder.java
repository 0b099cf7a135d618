/*
 * Relays video buffers between a media-share channel and a downstream BufferSource, keeping at
 * most one queued frame per dispatch. start registers the object with the channel as media type 2.
 * After that, buffers handed to onMediaShareNewConnection collect in FrameQueue. updateFrame,
 * resume and refresh post message 1000 to a private HandlerThread, which takes one frame and
 * passes it to frameSink. acquireBuffer reuses the oldest queued frame when two or more are
 * waiting; otherwise it borrows from frameSink. stop unregisters, releases the queued frames and
 * joins the thread, and handler is null until start runs again.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.jar.channel.MediaShareListener;
import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.remote.RemoteManager;

import java.util.concurrent.LinkedBlockingDeque;

public class AvChannelVideoEncoder implements BufferSource, VideoEncoder {

    private MediaShareListener channel;
    private Handler handler;
    private FrameQueue frameQueue = new FrameQueue();
    private HandlerThread handlerThread;
    private BufferSource frameSink;

    @Override
    public void setCallback(EncoderCallback callback) {
    }

    /**
     * Runs on the handler thread. take blocks until a frame is queued, so an empty queue holds
     * this thread until a frame arrives or stopThread interrupts it.
     */
    private void dispatchFrame() {
        try {
            MediaBuffer tb = frameQueue.take();
            frameSink.onMediaShareNewConnection(tb);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startThread() {
        handlerThread = new HandlerThread("VideoEncoderAVChannel");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        dispatchFrame();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void stopThread() {
        if (handlerThread != null) {
            handlerThread.quit();
            // quit alone does not end a thread blocked inside frameQueue.take(); the interrupt
            // breaks that wait so join can return.
            handlerThread.interrupt();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler = null;
            handlerThread = null;
        }
    }

    @Override
    public void start(VideoSink videoSink, VideoInfo videoInfo, MirroringShotInfo msi, BufferSource sink) {
        startThread();
        // enqueue keeps buffers only while this flag is set; before that, each offered buffer is
        // released at once.
        frameQueue.markStopped();
        // The channel is looked up only on the first start and registered on every start; later
        // starts keep the first frameSink.
        if (channel == null) {
            channel = RemoteManager.getInstance().getChannelManager().getMediaShareListener();
            this.frameSink = sink;
        }
        channel.onMediaAdded(2, this);
    }

    @Override
    public void stop() {
        if (channel != null) {
            channel.onMediaRemoved(2, this);
        }
        // Releases every queued buffer and clears the flag, so buffers the channel still delivers
        // while the thread stops are released instead of queued.
        frameQueue.flush();
        stopThread();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        updateFrame(false);
    }

    @Override
    public void refresh() {
        updateFrame(false);
    }

    @Override
    public void updateFrame(boolean force) {
        // handler exists only between startThread and stopThread, so this needs a prior start.
        handler.sendEmptyMessage(1000);
    }

    @Override
    public void setShotInfo(MirroringShotInfo info) {
    }

    @Override
    public MediaBuffer obtainBuffer(boolean async) {
        return acquireBuffer(0, async);
    }

    @Override
    public MediaBuffer acquireBuffer(int hint, boolean async) {
        MediaBuffer mb = frameQueue.pollIfFull();
        if (mb == null) {
            mb = frameSink.acquireBuffer(hint, async);
        }
        return mb;
    }

    @Override
    public void onMediaShareNewConnection(MediaBuffer buffer) {
        frameQueue.enqueue(buffer);
    }

    /**
     * Buffers are held in arrival order. The stopped flag gates enqueue, and every buffer removed
     * here without being returned to a caller is released.
     */
    static final class FrameQueue {
        private LinkedBlockingDeque<MediaBuffer> frames = new LinkedBlockingDeque<MediaBuffer>();
        private boolean stopped = false;

        public void markStopped() {
            stopped = true;
        }

        private synchronized void drainFrames() {
            while (true) {
                MediaBuffer buffer = frames.pollFirst();
                if (buffer == null) {
                    break;
                }
                buffer.release();
            }
        }

        public synchronized void flush() {
            stopped = false;
            drainFrames();
        }

        public synchronized void enqueue(MediaBuffer buf) {
            if (!stopped) {
                Log.e("VideoEncoderAVChannel", "stopped : finish immediately");
                buf.release();
                return;
            }

            frames.offer(buf);
        }

        public synchronized MediaBuffer pollIfFull() {
            return frames.size() >= 2 ? frames.pollFirst() : null;
        }

        /**
         * takeLast runs outside the monitor so that enqueue, which needs the monitor, can still
         * add frames during the wait. Afterwards, any frame then at the tail replaces the one
         * taken, which is released. All remaining frames are released too, so the queue is empty
         * on return. Example: with only A queued, A is returned and nothing is released.
         */
        public MediaBuffer take() throws InterruptedException {
            MediaBuffer buf = frames.takeLast();
            synchronized (this) {
                MediaBuffer newer = frames.pollLast();
                if (newer != null) {
                    buf.release();
                    buf = newer;
                }
                drainFrames();
            }
            return buf;
        }
    }
}
