/*
 * Stand-in for the Google Analytics service (com.google.android.gms:play-services-analytics).
 * The only served version that has Tracker (8.4.0) needs play-services-basement 8.4.0, whose classes
 * clash with the basement that the served Firebase libraries need, so it cannot run beside them.
 * Only the members the app calls; written from its callers.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker that sends its hits under the given property id. */
    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
