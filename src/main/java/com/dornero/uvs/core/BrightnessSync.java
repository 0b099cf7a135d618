/*
 * Watches the system screen-brightness value and brightness-mode setting, and tells the listener
 * when the brightness controller reports a change. A background HandlerThread worker handles
 * requests one at a time. An immediate request re-applies brightness control from the stored
 * auto-brightness setting and the connection state. A delayed request sets `suppressed`, which
 * makes both observers ignore the setting changes it causes, and clears it three seconds later
 * before re-applying. register() creates the worker, so the request methods only work between
 * register() and unregister().
 */
package com.dornero.uvs.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.dornero.uvs.core.utils.Latch;

public class BrightnessSync {
    private Context context;
    private CallEventListener callbacks;
    private BrightnessWorker worker;

    private ContentResolver contentResolver;
    private BrightnessControl brightnessController = null;
    private BrightnessListener listener;
    /**
     * Written by the worker thread and read by both observers; while it is true, observer
     * callbacks return before doing anything.
     */
    boolean suppressed = false;

    public interface BrightnessListener {
        void onBrightnessChanged();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds this object, so the constructor
     * must run on a thread that has one; observer callbacks are delivered on that thread.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange)
        {
            // A missing setting reads as 1, and a value of exactly 1 is ignored: a brightness of 1
            // never reaches onBrightnessSettingChanged, while 120 does.
            int scaled = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 1);
            if (suppressed) return;
            if (scaled != 1) {
                onBrightnessSettingChanged();
            }
        }
    };

    private ContentObserver autoModeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange)
        {
            // Only a switch away from manual mode, for example to automatic, goes on to
            // onBrightnessSettingChanged; a missing setting reads as manual and is ignored.
            int status = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (suppressed) return;
            if (status != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                onBrightnessSettingChanged();
            }
        }
    };

    public BrightnessSync(Context context, CallEventListener callbacks, BrightnessListener listener) {
        this.context = context;
        this.callbacks = callbacks;
        this.listener = listener;
        this.contentResolver = this.context.getApplicationContext().getContentResolver();

        brightnessController = new BrightnessControl(this.context);
    }

    public void register() {
        contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessObserver);
        contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, autoModeObserver);

        // The worker is created once, so a second register() call re-registers the observers but
        // keeps the running worker.
        if (worker == null) {
            worker = new BrightnessWorker("br_control");
            // startWorker blocks until the worker's handler exists, so requests sent right after
            // register() cannot hit a null handler.
            worker.startWorker();
        }
    }

    public void unregister() {
        if (worker != null) {
            worker.stopWorker();
            worker = null;
        }
        contentResolver.unregisterContentObserver(brightnessObserver);
        contentResolver.unregisterContentObserver(autoModeObserver);

        listener = null;
        callbacks = null;
    }

    /**
     * worker is null before register() and after unregister(), so calling this outside that window
     * throws a NullPointerException.
     */
    public void requestImmediate() {
        worker.requestImmediate();
    }

    public void requestDelayed() {
        worker.requestDelayed();
    }

    private boolean applyAutoMode(boolean isAuto) {
        brightnessController.setBrightnessControl(!isAuto);
        return true;
    }

    /**
     * When fromMirroring is true, false is always applied. Otherwise true is applied only if
     * auto-brightness is enabled and the callbacks report a connection. Runs on the worker thread.
     */
    private void onAutoModeChanged(boolean fromMirroring) {
        boolean isAutoMode = AppSettings.getInstance().isAutoBrightness();
        if (fromMirroring) {
            applyAutoMode(false);
        } else if (isAutoMode) {
            if (callbacks.hasConnection())
                applyAutoMode(true);
            else
                applyAutoMode(false);
        } else {
            applyAutoMode(false);
        }
    }

    /**
     * The listener is copied into a local first, so an unregister() that clears the field between
     * the check and the call cannot cause a NullPointerException.
     */
    private void onBrightnessSettingChanged() {
        if (true == brightnessController.isBrightnessChanged()) {
            BrightnessListener listener = this.listener;
            if (listener != null) {
                listener.onBrightnessChanged();
            }
        }
    }

    class BrightnessWorker extends HandlerThread implements Handler.Callback {
        public BrightnessWorker(String name) {
            super(name);
        }

        Handler handler;
        Latch readyLatch = new Latch();

        public void startWorker() {
            this.start();
            // Waits for onLooperPrepared to count the latch down, which guarantees that handler is
            // assigned.
            this.readyLatch.await();
        }

        public void stopWorker() {
            // Drops every pending message, including a queued delayed reset, before message 3
            // quits the looper; join then waits until the thread has ended.
            this.handler.removeCallbacksAndMessages(null);
            this.handler.sendEmptyMessage(3);
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void requestImmediate() {
            // Clears pending work, including delayed requests and a queued reset, so the immediate
            // request replaces them.
            this.handler.removeCallbacksAndMessages(null);
            this.handler.sendEmptyMessage(0);
        }

        public void requestDelayed() {
            // Earlier messages are not removed here, so several quick calls queue several delayed
            // requests, each 100 ms after its own call.
            this.handler.sendEmptyMessageDelayed(0+1, 100);
        }

        @Override
        public void onLooperPrepared() {
            handler = new Handler(getLooper(), this);
            readyLatch.countDown();
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                onAutoModeChanged(false);

            } else if (msg.what == 0+1) {
                // 함수호출 -> 함수 에서 값을 재 설정 -> 재설 정된 값에 대한 callback 호출 됨 -> handle 함수 호출
                // 이를 막기 위해
                suppressed = true;
                // Suppression is turned on before the change is applied, so the observer callbacks
                // it triggers are skipped.
                onAutoModeChanged(true);
                // Removing the pending reset first means each delayed request restarts the
                // three-second suppression window instead of ending it early.
                handler.removeMessages(0+2);
                handler.sendEmptyMessageDelayed(0+2, 3000);

            } else if (msg.what == 0+2) {
                // re-enable brightness checking
                suppressed = false;
                // refresh value
                onAutoModeChanged(false);

            } else if (msg.what == 3) {
                this.quit();
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    }
}
