/*
 * Runs periodic frame notifications on a private looper thread. start launches the thread and
 * blocks until its Handler exists, and every later call posts a message code that this handler
 * processes in order on that thread. Each update stamps lastUpdateTime, reports the current width,
 * height and quality to the surface callback of RemoteEngineManager, and reschedules itself so
 * updates stay about intervalMs apart.
 */
package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.remote.RemoteEngineManager;
import com.dornero.uvs.core.utils.Latch;

public class AdvancedFrameBuffer implements FrameBuffer, Runnable {

    /**
     * Pool handed in by start. getCurrentFrame and addListener delegate to it, and both stopping
     * updates and restart return its filled frames.
     */
    FramePool bufferQueue = null;
    private Thread thread = null;
    private int width;
    private int height;
    private int rotation = 0;

    private int quality;
    private long lastUpdateTime = 0;
    private int intervalMs = 60;

    private Handler handler = null;
    private boolean running = false;
    /**
     * Opened by the looper thread only after handler is assigned, so start never returns while
     * handler is still null.
     */
    private Latch handlerReady = new Latch();
    private boolean started = false;
    EncoderListener callback = null;

    @Override
    public boolean start(int width, int height, int quality, FramePool buffer) {
        bufferQueue = buffer;
        this.width = width;
        this.height = height;
        this.quality = quality;

        thread = new Thread(this);
        thread.start();

        // Blocks until run has created the Handler. Every method that posts messages relies on
        // this, so none of them may be called before start returns.
        handlerReady.await();
        started = true;
        return true;
    }

    @Override
    public boolean stop() {
        if (started == true) {
            // Close goes to the front of the queue so it runs ahead of pending periodic updates.
            // The handler then quits the looper, which lets join return.
            Message msg = Message.obtain(handler, 9);
            handler.sendMessageAtFrontOfQueue(msg);
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        started = false;
        return true;
    }

    private boolean releaseBufferQueue() {
        bufferQueue.recycleFilled();
        return true;
    }

    @Override
    public void reconfigure(int w, int h, int q, int r) {
        // The reconfigure branch of the handler reads only width, height and rotation back from
        // this capture info.
        FrameCaptureInfo cap = FrameCaptureInfo.obtainFrame(w, h, r, q, false);
        Message msg = Message.obtain(handler, 6, cap);
        handler.sendMessage(msg);
    }

    @Override
    public FrameData getCurrentFrame() {
        return bufferQueue.acquireLatest();
    }

    @Override
    public boolean addListener(FrameSink reciever) {
        return bufferQueue.registerSink(reciever);
    }

    @Override
    public void restart() {
        // Recycles filled frames on the caller thread. Code 0 then clears pending updates, sends
        // one frame at once and restarts the periodic cycle.
        releaseBufferQueue();
        handler.sendEmptyMessage(0);
    }

    @Override
    public void pauseUpdates() {
    }

    @Override
    public void resumeUpdates() {
    }

    @Override
    public void stopUpdates() {
        Message msg = Message.obtain(handler, 4);
        handler.sendMessageAtFrontOfQueue(msg);
    }

    @Override
    public void forceUpdate(boolean enable) {
        // Calls the listener directly instead of posting a forced update. Nothing happens without
        // a listener or when enable is false.
        if (callback != null) {
            if (enable) {
                callback.onMediaEvent(null);
            }
        }
    }

    int getRemainingMillis() {
        // Example: with intervalMs 60 and 20 ms since the last frame this gives 40. With 100 ms
        // since, it gives -40, which is clamped to 0 so the next update is posted at once.
        int remaining = intervalMs - (int) (System.currentTimeMillis() - lastUpdateTime);
        return remaining < 0 ? 0 : remaining;
    }

    int getQuality() {
        return quality;
    }

    @Override
    public void run() {

        // Must come before creating the Handler, which binds to the looper of the thread that
        // constructs it.
        Looper.prepare();

        // Message codes: 0 start updates, 1 periodic update, 5 forced update,
        // 4 stop updates, 6 reconfigure, 9 close
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Log.d("AdvFrameBuffer", "FB_UPDATE_START");
                    // Clearing every update code first keeps a single periodic chain alive even
                    // when start is requested repeatedly.
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    sendFrame();
                    handler.sendEmptyMessageDelayed(1, getRemainingMillis());
                    running = true;
                } else if (msg.what == 1) {
                    if (!running)
                        return;
                    sendFrame();
                    handler.sendEmptyMessageDelayed(1, getRemainingMillis());
                    handler.removeMessages(5);
                } else if (msg.what == 5) {
                    if (!running)
                        return;
                    Log.d("AdvFrameBuffer", "FB_UPDATE_FORCE");
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    sendFrame();
                    handler.sendEmptyMessageDelayed(1, getRemainingMillis());
                } else if (msg.what == 4) {
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    releaseBufferQueue();
                    running = false;
                } else if (msg.what == 6) {
                    FrameCaptureInfo capInfo = (FrameCaptureInfo) msg.obj;
                    width = capInfo.getWidth();
                    height = capInfo.getHeight();
                    rotation = capInfo.getRotation();
                    capInfo.release();

                    RemoteEngineManager.getInstance().getSurfaceCallback().
                            onRegion(width, height, rotation);
                    // When updates are active, posting code 0 restarts them so the next frame
                    // carries the new size.
                    if (running) {
                        handler.removeMessages(1);
                        handler.removeMessages(5);
                        handler.removeMessages(0);
                        handler.sendEmptyMessage(0);
                    }
                } else if (msg.what == 9) {
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    handler.removeMessages(0);
                    // Ends Looper.loop in run, which lets the thread finish so the join in stop
                    // returns.
                    Looper.myLooper().quit();
                }
            }
        };

        handlerReady.countDown();
        Looper.loop();
    }

    private void sendFrame() {
        lastUpdateTime = System.currentTimeMillis();
        RemoteEngineManager.getInstance().getSurfaceCallback().onRect(
                width, height, getQuality(), 0);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public synchronized void setFastUpdate(boolean fast) {
        if (fast) {
            // Fast mode aims for about 60 ms between frames and slow mode for about 300 ms. The
            // new value takes effect at the next reschedule.
            intervalMs = 60;
        } else {
            intervalMs = 300;
        }
    }

    @Override
    public void setFrameCallback(EncoderListener listener) {
        callback = listener;
    }

    @Override
    public String getName() {
        return "AdvancedFramebuffer";
    }

    @Override
    public void setEnabled(boolean enabled) {
        /* ignore */
    }
}
