/*
 * Wraps the app's analytics Tracker as a singleton. init must be called first with a context whose
 * application object is MainApplication, because getInstance returns null until then. Events are
 * built with fixed custom dimensions and passed through sendHit, which checks the enabled flag and
 * swallows send errors.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornero.uvs.carlink.MainApplication;

import java.util.Map;

public class AnalyticsTracker {

    Context context;
    Tracker tracker;
    private static AnalyticsTracker instance;
    boolean enabled = true;

    private AnalyticsTracker(Context context) {
        this.context = context;
        MainApplication application = (MainApplication) this.context.getApplicationContext();
        tracker = application.getTracker();
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance, and later contexts are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
    }

    public void trackScreen(String screenName) {
    }

    public void sendEvent(String category, String action, String label) {
        sendEventWithValue(category, action, label, 0);
    }

    /**
     * A null label and a value of 0 are both left out, so a real value of 0 cannot be told apart
     * from no value.
     */
    public void sendEventWithValue(String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);

        if (label != null) {
            builder.setLabel(label);
        }

        if (value != 0) {
            builder.setValue(value);
        }
        builder.setCustomDimension(9, "release");
        builder.setCustomDimension(10, "production");
        sendHit(builder.build());
    }

    /**
     * Send failures are printed and not rethrown, so analytics never interrupts the caller.
     */
    public void sendHit(Map<String, String> data) {
        if (enabled) {
            try {
                tracker.send(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
