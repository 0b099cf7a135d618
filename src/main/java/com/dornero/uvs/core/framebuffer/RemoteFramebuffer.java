package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.remote.RemoteEngineManager;

/**
 * Captures nothing locally. It runs its own Looper thread and asks the RemoteEngineManager surface
 * callback for frames at frameIntervalMs pace. Message codes: 0 start, 1 periodic tick, 2 pause, 3
 * resume, 4 stop, 5 force, 6 reconfig, 7 enable, 8 disable, 9 close.
 */
public class RemoteFramebuffer implements FrameBuffer, Runnable
{
    private Thread thread = null;

    private int frameWidth;
    private int frameHeight;
    private int encoderRate;
    private int rateOverride;

    private int quality = 0;
    private long lastUpdateTime = 0L;
    private boolean sent = false;
    private int frameIntervalMs = 60;
    private volatile Handler handler = null;
    public FrameBufferState state = FrameBufferState.stop;
    private boolean enabled = true;
    EncoderListener frameCallback = null;

    @Override
    public boolean start(int width, int height, int rate, FramePool config)
    {
        this.frameWidth = width;
        this.frameHeight = height;
        this.encoderRate = rate;
        this.rateOverride = 0;

        // Polls every 10 ms until the thread is alive and run has assigned the handler.
        thread = new Thread(this);
        thread.start();
        while(true) {
            if (thread.isAlive() && handler != null)
                break;

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean stop()
    {
        Message msg = Message.obtain();
        msg.what = 9;
        // Close goes to the front of the queue so it runs before pending work; join then blocks
        // until the looper quits.
        handler.sendMessageAtFrontOfQueue(msg);
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void reconfigure(int width, int height, int quality, int rate)
    {
        FrameCaptureInfo captureInfo;
        captureInfo = FrameCaptureInfo.obtainFrame(width, height, rate, quality, false );
        Message msg = Message.obtain(handler, 6 , captureInfo);
        // Set on the caller thread, so getRate prefers this value as soon as it is positive,
        // before message 6 is handled.
        this.rateOverride = quality;
        handler.sendMessage(msg);
    }

    @Override
    public void restart()
    {
        if (isReadyState() == false)
            return;

        handler.sendEmptyMessage(0);
    }

    @Override
    public void stopUpdates()
    {
        handler.sendEmptyMessage(4);
    }

    @Override
    public void pauseUpdates()
    {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void resumeUpdates()
    {
        handler.sendEmptyMessage(3);
    }

    @Override
    public void forceUpdate(boolean update)
    {
        if (update)
            handler.sendEmptyMessage(5);
    }

    @Override
    public String getName() { return "RemoteFramebuffer"; }
    @Override
    public boolean addListener(FrameSink listener) { return true; }
    @Override
    public FrameData getCurrentFrame() { return null; }
    @Override
    public boolean isReady() { return false; }


    /**
     * Time left of the interval since the last request, floored at 0: with 300 ms and a request
     * 120 ms ago this gives 180; 400 ms ago gives 0.
     */
    synchronized int computeDelay()
    {
        int elapsed = (int)(System.currentTimeMillis() - lastUpdateTime);
        elapsed = this.frameIntervalMs - elapsed;

        if (elapsed < 0)
            elapsed = 0;
        return elapsed;
    }

    int getRate()
    {
        // The override wins only when positive; 0 falls back to the rate given to start.
        if (this.rateOverride > 0)
            return this.rateOverride;

        return this.encoderRate;
    }

    boolean isRunning()
    {
        return (this.state == FrameBufferState.running);
    }

    boolean isPaused()
    {
        return (this.state == FrameBufferState.pause);
    }

    boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public void run()
    {
        Looper.prepare();
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 0) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_START");

                    if (isPaused()) {
                        Log.e("RemoteFrameBuffer", "but, fb state is paused, return");
                        return;
                    }

                    if (isEnabled() == false) {
                        Log.e("RemoteFrameBuffer", "but, fb state is disable, return");
                        return;
                    }

                    // Clears pending start, tick and force messages so that only one tick chain
                    // exists after this.
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);

                    sendFrameRequest();

                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, computeDelay());

                    state = FrameBufferState.running;
                }

                // periodic frame request
                else if (msg.what == 1) {

                    // A tick reposts itself only while running and enabled, so pause, stop or
                    // disable ends the chain.
                    if (isRunning() == false) {
                        Log.e("RemoteFrameBuffer", "but, fb is not running");
                        return;
                    }

                    if (isEnabled() == false) {
                        Log.e("RemoteFrameBuffer", "but, fb state is disable, return");
                        return;
                    }

                    sendFrameRequest();

                    handler.sendEmptyMessageDelayed(1, computeDelay());
                }

                else if (msg.what == 5) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_FORCE");

                    if (isPaused()) {
                        Log.e("RemoteFrameBuffer", "but frambuffer is paused. so Skip...");
                        return;
                    }

                    if (isEnabled() == false) {
                        Log.e("RemoteFrameBuffer", "but, fb state is disable, return");
                        return;
                    }

                    if (frameCallback != null)
                        frameCallback.onMediaEvent(null);
                    sendFrameRequest();
                    state = FrameBufferState.running;

                    // The pending tick is removed before posting a new one so the chain is not
                    // doubled. Force does not check for running and can start from stop.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, computeDelay());
                }

                else if (msg.what == 4) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_STOP");
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    handler.removeMessages(2);
                    handler.removeMessages(3);

                    isReadyState();

                    state = FrameBufferState.stop;
                }

                else if (msg.what == 2) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_PAUSE");
                    handler.removeMessages(1);
                    state = FrameBufferState.pause;
                }

                else if (msg.what == 3) {
                    Log.d("RemoteFrameBuffer", "FB_UPDATE_RESUME");
                    if (isPaused())
                        Log.d("RemoteFrameBuffer", "fb state : pause -> resume");
                    else
                        Log.d("RemoteFrameBuffer", "fb state : not paused");
                    // Resume sets stop, not running, and posts no tick; ticking restarts only with
                    // message 0 or 5.
                    state = FrameBufferState.stop;
                }

                else if (msg.what == 6) {
                    Log.d("RemoteFrameBuffer", "FB_RECONFIG");
                    FrameCaptureInfo info = (FrameCaptureInfo) msg.obj;
                    frameWidth = info.getWidth();
                    frameHeight = info.getHeight();
                    quality = info.getRotation();
                    info.release();

                    RemoteEngineManager.getInstance().getSurfaceCallback().onRegion(frameWidth, frameHeight, quality);
                }

                else if (msg.what == 7) {
                    Log.d("RemoteFrameBuffer", "FB_ENABLE");
                    enabled = true;
                    RemoteEngineManager.getInstance().getSurfaceCallback().onRegion(frameWidth, frameHeight, quality);
                    // Requests a frame right away after enabling, unless paused.
                    handler.sendEmptyMessage(5);
                }

                else if (msg.what == 8) {
                    Log.d("RemoteFrameBuffer", "FB_DISABLE");
                    enabled = false;
                }

                else if (msg.what == 9) {
                    Log.d("RemoteFrameBuffer", "FB_CLOSE");
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    handler.removeMessages(0);
                    handler.removeMessages(2);
                    handler.removeMessages(3);
                    // Quitting ends Looper.loop, so run returns and the join in stop completes.
                    Looper.myLooper().quit();
                }
            }
        };

        Looper.loop();
    }

    private void sendFrameRequest()
    {
        this.lastUpdateTime = System.currentTimeMillis();
        int rate;
        rate = getRate();
        RemoteEngineManager.getInstance().getSurfaceCallback().onRect(frameWidth, frameHeight, rate, 1);
        this.sent = true;
    }

    /**
     * Synchronized with computeDelay, which reads the interval on the handler thread.
     */
    @Override
    public synchronized void setFastUpdate(boolean on)
    {
        if (on)
            frameIntervalMs = 60;
        else
            frameIntervalMs = 300;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Needs the handler that run creates, so this only works after start.
        if (enabled) {
            this.handler.sendEmptyMessage(7);
        }
        else {
            this.handler.sendEmptyMessage(8);
        }
    }

    @Override
    public void setFrameCallback(EncoderListener cb)
    {
        this.frameCallback = cb;
    }

    private boolean isReadyState()
    {
        return true;
    }
}
