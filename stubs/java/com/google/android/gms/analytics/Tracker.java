/*
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics). There is no Analytics server to
 * reach: each hit is written to the log under the tracker's property id.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String propertyId;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", "hit for '" + propertyId + "': " + params);
    }
}
