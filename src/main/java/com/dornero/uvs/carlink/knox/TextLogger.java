/*
 * Mirrors each message to a TextView and to logcat, separating on-screen entries with a blank
 * line. Because it touches the view, calls belong on the UI thread.
 */
package com.dornero.uvs.carlink.knox;

import android.util.Log;
import android.widget.TextView;

/**
 * Utility class used to log data on to a textview (ui) and logcat.
 */

public class TextLogger {
    private TextView view;
    private String tag;

    public TextLogger(TextView view, String tag) {
        this.view = view;
        this.tag = tag;
    }

    public void log(String msg) {
        view.append(msg);
        view.append("\n\n");
        view.invalidate();
        Log.d(tag, msg);
    }

    /**
     * A null exception is ignored; label, not the stored tag, is used as the logcat tag here.
     */
    public void logError(Exception e, String label) {
        if (e != null) {
            String errMsg = e.getClass().getCanonicalName() + ": " + e.getMessage();
            view.append(errMsg);
            view.append("\n\n");
            view.invalidate();
            Log.e(label, errMsg);
        }
    }
}
