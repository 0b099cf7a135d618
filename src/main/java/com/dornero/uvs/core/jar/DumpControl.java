package com.dornero.uvs.core.jar;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Runs "dumpsys SurfaceFlinger" on a HandlerThread at a fixed interval. It keeps only the matching
 * lines and hands the text to the listener.
 */
public class DumpControl {
    DumpListener listener;
    public DumpControl(DumpListener listener) {
        this.listener = listener;
    }

    DumpThread thread = null;

    /**
     * Called only from synchronized methods, so at most one dump thread exists.
     */
    private void startThread() {
        if(thread == null) {
            thread = new DumpThread("dump_thread");
            thread.startAndWait();
        }
    }

    /**
     * quit() is followed by a join of at most 2 s. thread is then nulled, so a later scheduleDump
     * starts a new thread.
     */
    synchronized public void stopThread() {
        if(thread != null) {
            thread.quit();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            thread = null;
        }
    }

    synchronized public void scheduleDump(int intervalMs) {
        startThread();
        thread.scheduleDelayed(intervalMs);
    }

    synchronized  public void cancelDump() {
        if(thread != null ) {
            thread.cancel();
        }
    }


    private void dumpSurfaceFlinger() {

        StringBuilder sb = new StringBuilder();
        try {
            // Output is decoded as euc-kr. The line after a "Region visibleRegion" header, which
            // holds the coordinate list, is always kept.
            Process process = Runtime.getRuntime().exec("dumpsys SurfaceFlinger");

            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "euc-kr"));

            String line;

            while ((line = br.readLine()) != null) {
                if(SurfaceFlingerParser.isRelevantLine(line)) {
                    sb.append(line);
                    sb.append("\n");
                }

                //region visibleRegion=[ 0, 0, 1279, 719 ]
                if (line.contains("Region visibleRegion")) {
                    String rgContent = br.readLine();

                    sb.append(rgContent);
                    sb.append("\n");
                }
            }
            process.waitFor();
            process.destroy();

            // The listener is called only when the whole dump succeeded. On errors the trace is
            // printed and nothing is sent.
            listener.onDumpReady(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    class DumpThread extends HandlerThread implements Handler.Callback {
        Handler handler;
        Object lock = new Object();
        int intervalMs;
        public DumpThread(String name) {
            super(name);
        }

        /**
         * Waits up to 2 s for onLooperPrepared to create handler, since scheduleDelayed and cancel
         * use handler. The wait also ends on timeout.
         */
        public void startAndWait() {
            super.start();
            synchronized (lock) {
                try {
                    if (handler == null) {
                        lock.wait(2000);
                    }
                } catch (InterruptedException e) {
                    Log.e("DumpControl", "DumpThread wait fails.. "+e);
                }
            }
        }

        public void scheduleDelayed(int delay) {
            intervalMs = delay;
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, intervalMs);
        }

        /**
         * The removal happens twice. Message 1, queued behind a dump already running, also removes
         * the message 0 that the dump re-posts when it finishes.
         */
        public void cancel() {
            handler.removeMessages(0);
            handler.sendEmptyMessage(1);
        }

        @Override
        protected void onLooperPrepared() {
            handler = new Handler(getLooper(), this);
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 dumps and then re-posts itself after intervalMs. Message 1 ends the cycle.
            switch(msg.what) {
                case 0:
                    dumpSurfaceFlinger();

                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, intervalMs);
                    break;

                case 1:
                    handler.removeMessages(0);
                    break;
            }
            return false;
        }
    }

    public interface DumpListener {
        void onDumpReady(String dump);
    }

    /**
     * Example for geometryPattern on the sample line: groups are z 23011, pos (0, 0), size (1280,
     * 720).
     */
    public static class SurfaceFlingerParser {

        // "orientation=0"
        public static final Pattern orientationPattern = Pattern
                .compile("orientation\\s*=\\s*([0-4])");

        // + Layer 0x6ffea45ca0 (<activity name>#0)
        public static final Pattern layerPattern = Pattern
                .compile("\\+\\s*(Layer|LayerDim)\\s*0x[0-9a-f]+\\s*\\((\\S*)\\)");

        /*
          z=    23011, pos=(0,0), size=(1280,720), crop=(0, 0, 1280, 720), finalCrop=( 0, 0, 1280, 720), isOpaque=1, invalidate=0, alpha=0xff, flags=0x00000000, tr=[1.00, 0.00][0.00, 1.00], planeAlpha=255 (0xff)
         */
        public static final Pattern geometryPattern = Pattern
                .compile("\\s*z=\\s*([0-9]+),\\s*pos=\\(\\s*([-*0-9]+),\\s*([-*0-9]+)\\),\\s*size=\\(\\s*([0-9]+),\\s*([0-9]+)\\)");

        // [    0,     0, 1279,  719]
        // [    0,     0,  719, 1312]
        public static final Pattern regionPattern = Pattern.compile("\\[\\s*([0-9]+),\\s*([0-9]+),\\s*([0-9]+),\\s*([0-9]+)\\s*\\]");

        /**
         * Indentation must match exactly: six spaces before "layerStack" and "z=". A line counts
         * for "orientation" anywhere except at index 0.
         */
        public static boolean isRelevantLine(String line) {
            if(line.startsWith("+ Layer")) {
                return true;
            }

            if(line.startsWith("      layerStack")) {
                return true;
            }

            if(line.startsWith("      z=")) {
                return true;
            }

            if(line.indexOf("orientation") > 0) {
                return true;
            }
            return false;
        }
    }
}
