/*
 * Sits between a frame producer and a downstream BufferProvider, forwarding only the newest
 * submitted frame each time an update is requested. acquire hands out the oldest queued frame when
 * two or more are waiting, and otherwise takes a buffer from the downstream sink. submit puts
 * frames into FrameQueue. requestUpdate posts message 1000 to a private HandlerThread, which
 * blocks until a frame exists, recycles all older ones and submits the newest to the sink. start
 * opens the queue and registers with the remote channel; stop unregisters, closes the queue and
 * shuts the thread down.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.jar.channel.Channel;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.remote.RemoteEngineManager;

import java.util.concurrent.LinkedBlockingDeque;

public class VideoEncoderChannel implements BufferProvider, MediaEvent {

    private FrameQueue frameQueue = new FrameQueue();
    private HandlerThread handlerThread;
    private Handler handler;
    private BufferProvider sink;
    private Channel channel;

    static final class FrameQueue {
        private LinkedBlockingDeque<MediaBuffer> frames = new LinkedBlockingDeque<>();
        /**
         * Stays false until open and becomes false again in close; while it is false, enqueue
         * recycles each incoming frame at once.
         */
        private boolean accepting = false;

        public FrameQueue() {
        }

        public void open() {
            accepting = true;
        }

        private synchronized void drainFrames() {
            MediaBuffer buffer;

            while ((buffer = frames.pollFirst()) != null) {
                buffer.recycle();
            }
        }

        public synchronized void close() {
            accepting = false;
            drainFrames();
        }

        public synchronized void enqueue(MediaBuffer item) {
            if (!accepting) {
                Log.e("VideoEncoderAVChannel", "stopped : finish immediately");
                item.recycle();
                return;
            }

            frames.offer(item);
            // Wakes a takeNewest call that is waiting on this same monitor.
            notify();
        }

        // Reuses the oldest queued frame once at least two are pending
        public synchronized MediaBuffer pollOldest() {
            // The two-frame threshold leaves at least one frame queued for the next send. For
            // example, with three frames queued, the oldest is handed out and two remain.
            if (frames.size() >= 2) {
                return frames.pollFirst();
            } else {
                return null;
            }
        }

        // Waits for the newest frame and recycles all older ones
        public synchronized MediaBuffer takeNewest() throws InterruptedException {
            while (frames.isEmpty()) {
                wait();
            }
            // With frames A, B and C queued, C is returned and A and B are recycled.
            MediaBuffer newest = frames.pollLast();
            drainFrames();
            return newest;
        }

    }

    private void sendFrames() {
        try {
            // Runs on the handler thread and blocks there until a frame is queued, so later update
            // messages wait behind it.
            MediaBuffer buffer = frameQueue.takeNewest();
            sink.submit(buffer);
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
                // 1000 is the only message used, and requestUpdate sends it.
                if (msg.what == 1000) {
                    sendFrames();
                }
            }
        };
    }

    private void stopThread() {
        if (handlerThread != null) {
            handlerThread.quit();
            // quit() alone cannot end a handler that is blocked in takeNewest(). The interrupt
            // breaks takeNewest() out of its wait.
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
    public void start(FrameProcessor source, VideoInfo frame, MirroringInfo msi, BufferProvider sink) {
        startThread();

        frameQueue.open();

        // The channel and the sink are captured only on the first start; later starts keep the
        // first sink even if a different one is passed.
        if (channel == null) {
            channel = RemoteEngineManager.getInstance().getChannelProvider().getChannel();
            this.sink = sink;
        }
        channel.register(2, this);
    }

    @Override
    public void stop() {
        if (channel != null) {
            channel.unregister(2, this);
        }

        // Closing the queue before stopping the thread recycles pending frames and makes late
        // submits recycle immediately. A handler still waiting in takeNewest is then released by
        // the interrupt in stopThread.
        frameQueue.close();
        stopThread();
    }

    @Override
    public void resume() {
        requestUpdate(false);
    }

    @Override
    public void forceUpdate() {
        requestUpdate(false);
    }

    @Override
    public void requestUpdate(boolean noDelay) {
        // noDelay is not used; each call posts one message, and each message sends the newest
        // queued frame.
        handler.sendEmptyMessage(1000);
    }

    @Override
    public MediaBuffer acquire(boolean direct) {
        // A capacity of 0 is passed on to the sink when no queued frame can be reused.
        return acquire(0, direct);
    }

    @Override
    public MediaBuffer acquire(int capacity, boolean direct) {
        // A queued frame that has not yet been sent is handed out for reuse before the sink is
        // asked for a new buffer.
        MediaBuffer buffer = frameQueue.pollOldest();

        if (buffer == null) {
            buffer = sink.acquire(capacity, direct);
        }

        return buffer;
    }

    @Override
    public void submit(MediaBuffer buffer) {
        frameQueue.enqueue(buffer);
    }

    @Override
    public void setMirrorInfo(MirroringInfo msi) {
    }

    @Override
    public void setListener(EncoderListener listener) {
    }

    @Override
    public void pause() {
    }
}
