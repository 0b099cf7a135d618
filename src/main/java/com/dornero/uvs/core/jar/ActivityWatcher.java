package com.dornero.uvs.core.jar;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;

/**
 * Watches the foreground activity every given number of milliseconds and reports each change of
 * it until stopped.
 */
public class ActivityWatcher {

    public interface ActivityListener {
        public void onActivityChanged(String pkgName, String actName);
    }

    private final ActivityListener listener;
    private Context context;
    private HandlerThread thread;
    private Handler handler;
    private ComponentName last;

    public ActivityWatcher(ActivityListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public synchronized void start(final int intervalMs) {
        stop();
        thread = new HandlerThread("ActivityWatcher");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                check();
                handler.postDelayed(this, Math.max(intervalMs, 100));
            }
        });
    }

    public synchronized void stop() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread = null;
            handler = null;
        }
        last = null;
    }

    private void check() {
        if (context == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return;
        }
        ComponentName top = tasks.get(0).topActivity;
        if (!top.equals(last)) {
            last = top;
            listener.onActivityChanged(top.getPackageName(), top.getClassName());
        }
    }
}
