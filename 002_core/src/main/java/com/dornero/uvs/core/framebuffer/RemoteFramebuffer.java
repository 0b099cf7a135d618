/*
 * Pulls frames from a remote frame client instead of capturing locally, so it reports isPushBased
 * false, returns no buffers itself and accepts any listener. start launches a worker thread that
 * runs a Looper, and every public method other than setFastUpdate posts a message to its handler;
 * state, size and enabled are changed only on that thread. While state is running and enabled is
 * true, each FB_UPDATE_FRAME calls requestFrame and reschedules itself after remainingDelay, so
 * requests come at about frameIntervalMs apart. handler is null until the worker creates it, so
 * nothing may be posted before start returns, and stop ends the worker thread.
 */
package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FrameDataPool;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;
import com.dornero.uvs.core.remote.RemoteManager;

public class RemoteFramebuffer implements Framebuffer, Runnable {
    private Thread           worker           = null;
    private int              width;
    private int              height;
    private int              rotation         = 0;
    private int              defaultQuality;
    private int              requestedQuality;
    private long             lastUpdateMillis = 0;
    private boolean          updated          = false;
    private int              frameIntervalMs  = 60;
    /**
     * volatile so the polling loop in start sees the handler the worker thread assigns.
     */
    private volatile Handler handler          = null;
    public FramebufferState  state            = FramebufferState.stop;
    private boolean          enabled          = true;
    EncoderCallback          frameCallback    = null;

    @Override
    public String getName() {
        return "RemoteFramebuffer";
    }

    @Override
    public boolean start(int width, int height, int quality, FrameDataPool pool) {
        this.width = width;
        this.height = height;

        this.defaultQuality = quality;
        this.requestedQuality = 0;

        handler = null;
        // Each call makes a new worker thread, and handler is cleared first so the loop below
        // waits for this thread's handler rather than an old one.
        worker = new Thread(this);
        worker.start();

        // Polls every 10 ms until the worker thread has created its handler. Always returns false.
        while (true) {
            if (handler != null) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return false;
    }

    @Override
    public boolean stop() {
        Message msg = Message.obtain();
        msg.what = FB_CLOSE;
        // Sent to the front so FB_CLOSE runs before any queued update; join then waits until the
        // looper has quit and run has returned.
        handler.sendMessageAtFrontOfQueue(msg);

        try {
            worker.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    private boolean isReady() {
        return true;
    }

    @Override
    public void setCaptureInfo(int width, int height, int quality, int rotation) {
        // The values travel in a pooled FciParams that the worker releases after reading them.
        // requestedQuality is set here on the caller's thread, not from the message.
        Message msg = Message.obtain(handler, FB_RECONFIG, FciParams.create(width, height, rotation, quality, false));
        this.requestedQuality = quality;
        handler.sendMessage(msg);
    }

    @Override
    public FrameData getFreeBuffer() {
        return null;
    }

    @Override
    public boolean addListener(FramebufferListener listener) {
        return true;
    }

    @Override
    public void restart() {
        isReady();
        handler.sendEmptyMessage(FB_UPDATE_START);
    }

    @Override
    public void release() {
        // Only stops updates on the worker; the thread keeps running until stop.
        handler.sendEmptyMessage(FB_UPDATE_STOP);
    }

    @Override
    public void pause() {
        handler.sendEmptyMessage(FB_UPDATE_PAUSE);
    }

    @Override
    public void resume() {
        handler.sendEmptyMessage(FB_UPDATE_RESUME);
    }

    @Override
    public void requestUpdate(boolean newConnection) {
        if (newConnection) {
            // A call with newConnection false does nothing.
            handler.sendEmptyMessage(FB_UPDATE_FORCE);
        }
    }

    private static final int FB_UPDATE_START = 0;
    private static final int FB_UPDATE_FRAME = 1;
    private static final int FB_UPDATE_STOP = 4;
    private static final int FB_UPDATE_PAUSE = 2;
    private static final int FB_UPDATE_RESUME = 3;
    private static final int FB_UPDATE_FORCE = 5;
    private static final int FB_RECONFIG = 6;
    private static final int FB_ENABLE = 7;
    private static final int FB_DISABLE = 8;
    private static final int FB_CLOSE = 9;

    /**
     * Example: with a 60 ms interval and the last request 25 ms ago the delay is 35 ms; in 300 ms
     * mode with 400 ms since the last request it is clamped to 0.
     */
    synchronized int remainingDelay() {
        long gap = System.currentTimeMillis() - lastUpdateMillis;

        int delay = frameIntervalMs - (int) gap;
        if (delay < 0) {
            delay = 0;
        }

        return delay;
    }

    /**
     * A requested quality above zero wins; start resets it to 0, so the quality given to start
     * applies until setCaptureInfo is called with a positive value.
     */
    int effectiveQuality() {
        return this.requestedQuality > 0 ? this.requestedQuality : this.defaultQuality;
    }

    boolean isRunning() {
        return state == FramebufferState.running;
    }

    boolean isPaused() {
        return state == FramebufferState.pause;
    }

    boolean isEnabled() {
        return enabled;
    }

    @Override
    public void run() {
        Looper.prepare();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == FB_UPDATE_START) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_START");
                    if (isPaused()) {
                        Log.e("RemoteFrameBuffer", "but, fb state is paused, return");
                    } else if (!isEnabled()) {
                        Log.e("RemoteFrameBuffer", "but, fb state is disable, return");
                    } else {
                        // Clearing START, FRAME and FORCE first leaves a single update loop
                        // running even when several starts were queued.
                        handler.removeMessages(FB_UPDATE_START);
                        handler.removeMessages(FB_UPDATE_FRAME);
                        handler.removeMessages(FB_UPDATE_FORCE);

                        requestRemoteUpdate();

                        handler.removeMessages(FB_UPDATE_FRAME);
                        // requestRemoteUpdate has just reset lastUpdateMillis, so this delay is
                        // close to the full interval, for example 60 ms.
                        handler.sendEmptyMessageDelayed(FB_UPDATE_FRAME, remainingDelay());
                        state = FramebufferState.running;
                    }
                } else if (msg.what == FB_UPDATE_FRAME) {
                    // When this branch does not reschedule, the loop ends; only START, FORCE or
                    // ENABLE can begin it again.
                    if (!isRunning()) {
                        Log.e("RemoteFrameBuffer", "but, fb is not running");
                    } else if (!isEnabled()) {
                        Log.e("RemoteFrameBuffer", "but, fb state is disable, return");
                    } else {
                        requestRemoteUpdate();

                        handler.sendEmptyMessageDelayed(FB_UPDATE_FRAME, remainingDelay());
                    }

                } else if (msg.what == FB_UPDATE_FORCE) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_FORCE");
                    if (isPaused()) {
                        Log.e("RemoteFrameBuffer", "but frambuffer is paused. so Skip...");
                    } else if (!isEnabled()) {
                        Log.e("RemoteFrameBuffer", "but, fb state is disable, return");
                    } else {
                        // Unlike START, FORCE ignores the current state other than pause, tells
                        // frameCallback about a new connection and requests a frame at once.
                        if (frameCallback != null) {
                            frameCallback.onMediaShareNewConnection(null);
                        }

                        requestRemoteUpdate();
                        state = FramebufferState.running;
                        handler.removeMessages(FB_UPDATE_FRAME);
                        handler.sendEmptyMessageDelayed(FB_UPDATE_FRAME, remainingDelay());
                    }

                } else if (msg.what == FB_UPDATE_STOP) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_STOP");
                    handler.removeMessages(FB_UPDATE_START);
                    handler.removeMessages(FB_UPDATE_FRAME);
                    handler.removeMessages(FB_UPDATE_FORCE);
                    handler.removeMessages(FB_UPDATE_PAUSE);
                    handler.removeMessages(FB_UPDATE_RESUME);

                    isReady();

                    // The worker keeps looping after this; pending updates were removed so no
                    // further requests go out.
                    state = FramebufferState.stop;

                } else if (msg.what == FB_UPDATE_PAUSE) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_PAUSE");
                    // Removing the pending frame stops the loop, and a frame already handed over
                    // would also stop because state is no longer running.
                    handler.removeMessages(FB_UPDATE_FRAME);
                    state = FramebufferState.pause;
                } else if (msg.what == FB_UPDATE_RESUME) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_RESUME");
                    if (isPaused()) {
                        Log.d("RemoteFrameBuffer", "fb state : pause -> resume");
                    } else {
                        Log.d("RemoteFrameBuffer", "fb state : not paused");
                    }

                    state = FramebufferState.stop;
                } else if (msg.what == FB_RECONFIG) {
                    Log.d("RemoteFrameBuffer", "FB_RECONFIG");
                    FciParams fci = (FciParams) msg.obj;
                    width = fci.getWidth();
                    height = fci.getHeight();
                    rotation = fci.getRotation();

                    // fci is returned to the pool as soon as its values are copied and is not
                    // touched again.
                    fci.release();

                    // rotation is passed only here; requestFrame gets width, height and quality.
                    RemoteManager.getInstance().getFrameClient().updateScreenInfo(width, height, rotation);
                } else if (msg.what == FB_ENABLE) {
                    Log.d("RemoteFrameBuffer", "FB_ENABLE");
                    enabled = true;

                    RemoteManager.getInstance().getFrameClient().updateScreenInfo(width, height, rotation);

                    // Queued rather than run inline, so the forced update is checked against pause
                    // and enabled when it runs.
                    handler.sendEmptyMessage(FB_UPDATE_FORCE);
                } else if (msg.what == FB_DISABLE) {
                    Log.d("RemoteFrameBuffer", "FB_DISABLE");
                    // A pending FB_UPDATE_FRAME still arrives but sees enabled false and does not
                    // reschedule.
                    enabled = false;
                } else if (msg.what == FB_CLOSE) {
                    Log.d("RemoteFrameBuffer", "FB_CLOSE");

                    handler.removeMessages(FB_UPDATE_FRAME);
                    handler.removeMessages(FB_UPDATE_FORCE);
                    handler.removeMessages(FB_UPDATE_START);
                    handler.removeMessages(FB_UPDATE_PAUSE);
                    handler.removeMessages(FB_UPDATE_RESUME);

                    // Quitting makes Looper.loop in run return, which ends the thread that stop is
                    // joining.
                    Looper.myLooper().quit();
                }
            }

        };

        Looper.loop();
    }

    private void requestRemoteUpdate() {
        // The time is taken before the request, so the interval counts from the start of each
        // request.
        lastUpdateMillis = System.currentTimeMillis();

        RemoteManager.getInstance().getFrameClient().requestFrame(width, height, effectiveQuality(), 1);

        updated = true;
    }

    @Override
    public synchronized void setFastUpdate(boolean bFast) {
        // Read by remainingDelay on the worker; both methods lock this object, and the new
        // interval applies from the next scheduled frame.
        if (bFast) {
            frameIntervalMs = 60;
        } else {
            frameIntervalMs = 300;
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        if (enable) {
            handler.sendEmptyMessage(FB_ENABLE);
        } else {
            handler.sendEmptyMessage(FB_DISABLE);
        }
    }

    @Override
    public boolean isPushBased() {
        return false;
    }

    @Override
    public void setFrameCallback(EncoderCallback frameCallback) {
        this.frameCallback = frameCallback;
    }
}
