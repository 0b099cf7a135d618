/*
 * Gives a thread one second to finish and ends the whole app process if it has not. The caller
 * starts this thread after asking the watched thread to stop. run() sleeps 1000 ms and checks
 * isAlive(); if the watched thread is still running, it logs a banner with its name and kills the
 * process by its own pid. An interrupt during the sleep prints the trace and skips the check, so
 * the process survives.
 */
package com.dornero.uvs.core.transport;

import android.os.Process;
import android.util.Log;

/**
 * Watchdog for exit usb process forcely.
 */
public class NamedThread extends Thread {

    Thread thread;
    /**
     * Used only in the log line.
     */
    String threadName;

    public NamedThread(Thread t, String name) {
        thread = t;
        threadName = name;
    }

    @Override
    public void run() {
        try {
            // wait to close thread
            // this time is 1000ms
            Thread.sleep(1000L);

            // if thread is alive,
            // it means that the thread is not closed.
            // so kill the process.
            if (thread.isAlive()) {
                Log.e("usb-trans.exit", "Thread " + threadName
                        + " is STILL ALIVE ========================================================================================");
                Log.e("usb-trans.exit", "====================================================================================================");
                Log.e("usb-trans.exit", "====================================================================================================");
                Log.e("usb-trans.exit", "====================================================================================================");
                Log.e("usb-trans.exit", "       EXIT PROCESS         ");
                Log.e("usb-trans.exit", "====================================================================================================");
                Log.e("usb-trans.exit", "====================================================================================================");
                Log.e("usb-trans.exit", "====================================================================================================");
                Log.e("usb-trans.exit", "====================================================================================================");
                // Ends every thread of the app at once, so nothing after this line runs.
                Process.killProcess(Process.myPid());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
