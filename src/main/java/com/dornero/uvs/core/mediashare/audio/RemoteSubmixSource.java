/*
 * Captures audio through RemoteSubmixCapture as a Source and gates capture with a message-driven
 * state machine on its own HandlerThread. Capture is active only while both the idle flag (message
 * 0) and the hold flag (message 1) are on. Each of those messages updates one flag and calls
 * setActive, which starts or stops the capture. start sets idle at once, stop clears it after 5
 * seconds so a quick restart keeps capture running, setEnabled drives the hold flag, and release
 * quits the thread with message 2. Captured packets come back through consume.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.Latch;

import java.util.concurrent.atomic.AtomicLong;

public class RemoteSubmixSource implements Source, Source.PacketConsumer {
    RemoteSubmixCapture capture = null;
    Context context = null;
    CaptureThread captureThread;
    PacketConsumer consumer;
    /**
     * Sequence number stamped on each forwarded packet; it is never reset across restarts.
     */
    AtomicLong frameCounter = new AtomicLong();
    /**
     * Written on the capture thread by setActive and read in consume.
     */
    private boolean active = false;
    private boolean capturing = false;

    private class CaptureThread extends HandlerThread implements Handler.Callback {
        Handler handler;
        /**
         * Released once the handler exists, so startAndWait never returns before messages can be
         * posted.
         */
        Latch latch = new Latch();
        /**
         * hold starts as true, so capture begins as soon as idle is set, with no setEnabled call
         * needed.
         */
        private boolean holdOn = true;
        private boolean idleOn = false;
        /**
         * Guards the senders below, so messages are posted only between startAndWait and
         * stopThread.
         */
        private boolean running = false;

        public CaptureThread(String name) {
            super(name);
        }

        public void startAndWait() {
            start();
            this.latch.await();
            this.running = true;
        }

        public void stopThread() {
            // Drops pending idle or hold changes. Message 2 then turns capture off and quits the
            // looper, and join waits for the thread to end.
            this.handler.removeCallbacksAndMessages(null);
            this.handler.sendEmptyMessage(2);
            this.running = false;
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void setIdleNow() {
            if (this.running) {
                // Replaces any pending idle message, including the delayed one from scheduleIdle,
                // with an immediate idle-on.
                this.handler.removeMessages(0);
                Message msg = this.handler.obtainMessage(0, 1, 0);
                this.handler.sendMessage(msg);
            }
        }

        public void scheduleIdle() {
            if (this.running) {
                this.handler.removeMessages(0);
                Message msg = this.handler.obtainMessage(0, 0, 0);
                // Example: calling stop and then start within 5000 ms removes this message, so
                // capture never stops in between.
                this.handler.sendMessageDelayed(msg, 5000);
            }
        }

        public void holdFor(int delay) {
            if (this.running) {
                // Enabling takes effect only after the delay. A later setHold(false) removes this
                // pending message, so a disable within 500 ms wins.
                this.handler.removeMessages(1);
                Message msg = this.handler.obtainMessage(1, 1, 0);
                this.handler.sendMessageDelayed(msg, delay);
            }
        }

        public void setHold(boolean holding) {
            if (this.running) {
                this.handler.removeMessages(1);
                Message msg = this.handler.obtainMessage(1, holding ? 1 : 0, 0);
                this.handler.sendMessage(msg);
            }
        }

        public void clearIdle() {
            if (this.running) {
                this.handler.removeMessages(0);
                Message msg = this.handler.obtainMessage(0, 0, 0);
                this.handler.sendMessage(msg);
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            this.handler = new Handler(this);
            this.latch.countDown();
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2) {
                RemoteSubmixSource.this.setActive(false);
                quit();
                return false;
            }
            if (msg.what == 0) {
                this.idleOn = msg.arg1 != 0;
            } else if (msg.what == 1) {
                this.holdOn = msg.arg1 != 0;
            }
            // Capture runs only when both flags are on; for example, idle on with hold off keeps
            // it stopped.
            RemoteSubmixSource.this.setActive(this.idleOn && this.holdOn);
            return true;
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    public RemoteSubmixSource(Context context) {
        this.context = context;
    }

    @Override
    public void start(PacketConsumer consumer, MultiTrackAudioInfo mtai) {
        this.consumer = consumer;
        // The thread is created once and reused across start and stop; only release shuts it down.
        if (this.captureThread == null) {
            this.captureThread = new CaptureThread("rs");
            this.captureThread.startAndWait();
        }
        this.captureThread.setIdleNow();
    }

    @Override
    public void stop() {
        if (this.captureThread != null) {
            this.captureThread.scheduleIdle();
        }
    }

    @Override
    public void release() {
        if (this.captureThread != null) {
            this.captureThread.clearIdle();
            this.captureThread.stopThread();
            this.captureThread = null;
        }
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        if (this.captureThread != null) {
            if (enabled) {
                this.captureThread.holdFor(500);
            } else {
                this.captureThread.setHold(false);
            }
        }
    }

    private void setActive(boolean active) {
        this.active = active;
        if (active) {
            // Runs on the capture thread; the capturing flag makes repeated activation do nothing.
            startCapture(2, getSampleRate());
        } else {
            stopCapture();
        }
    }

    private void stopCapture() {
        if (this.capture != null) {
            this.capture.stopSubmix();
            this.capture = null;
        }
        this.capturing = false;
    }

    private void startCapture(int channels, int sampleRate) {
        if (!this.capturing) {
            // Clears any leftover capture object before a new one is created.
            stopCapture();
            this.capture = new RemoteSubmixCapture(this, 2, sampleRate);
            this.capture.startSubmix();
            setVolumeToMax();
            this.capturing = true;
        }
    }

    public void setVolumeToMax() {
        if (this.context != null) {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            // Music volume is raised to its maximum on every capture start.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void consume(MediaBuffer packet) {
        if (this.active) {
            // Packets are dropped while inactive. Each forwarded packet gets the next counter
            // value: 0, 1, 2 and so on over the object's lifetime.
            packet.stampNow(this.frameCounter.getAndIncrement());
            this.consumer.consume(packet);
        }
    }

    @Override
    public int getSampleRate() {
        return 48000;
    }

    @Override
    public String toString() {
        return "asrs";
    }
}
