/*
 * A HandlerThread that, once its looper is ready, creates a Handler with itself as the callback
 * and calls release on its CountDownGate. Message 0 runs performCheck, which posts message 0 again
 * after 10 seconds, so one message 0 starts a repeating 10-second tick on this thread. Message 1
 * quits the looper. The constructor records the package name, thread name and process id, and tags
 * the process "SVC" or "APP" by a package-name prefix.
 */
package com.dornero.uvs.core.utils.thread;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.dornero.uvs.core.utils.CountDownGate;

public class HeartbeatThread extends HandlerThread implements Handler.Callback {

    // Handler bound to this thread's looper, used for scheduling the periodic check
    private Handler handler;
    private CountDownGate monitor = new CountDownGate();
    private String packageName;
    private String processType;
    private int pid;
    private String threadName;

    /**
     * Constructs instance of the class {@code HeartbeatThread}.
     *
     * @param name thread name.
     */
    public HeartbeatThread(Context context, String name) {
        super(name);
        packageName = context.getPackageName();
        threadName = name;
        pid = Process.myPid();

        // startsWith is used, so any package name that begins with this prefix is tagged "SVC",
        // including longer names with a suffix after it.
        if (packageName.startsWith("com.dornero.uvsservice")) {
            processType = "SVC";
        } else {
            processType = "APP";
        }

    }

    public void onStart() {
    }


    public void onStop() {
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler is created here, on this thread after its looper exists, so scheduleCheck
        // would hit a null handler if it ran before onLooperPrepared.
        handler = new Handler(this);

        monitor.release();
    }

    private void scheduleCheck(long delay) {
        // Message what 0 comes back to handleMessage on this thread, which calls performCheck and
        // posts the next one.
        handler.sendMessageDelayed(handler.obtainMessage(0), delay);
    }


    public void performCheck() {
        // reschedules itself every 10 seconds
        scheduleCheck(10000L);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false in every case lets the Handler's own handleMessage run afterwards; for a
        // plain Handler that method does nothing.
        switch (msg.what) {
            case 1:
                quit();
                return false;
            case 0:
                performCheck();
                return false;
            default:
                break;
        }
        return false;
    }

}
