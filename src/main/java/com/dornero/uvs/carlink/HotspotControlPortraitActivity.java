package com.dornero.uvs.carlink;

import android.app.Activity;
import android.os.Bundle;

/**
 * Portrait screen held while the hotspot is switched in the system settings; the hotspot overlay
 * closes it together with itself.
 */
public class HotspotControlPortraitActivity extends Activity {
    private static HotspotControlPortraitActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Finishes the open instance, if any.
     */
    public static void close() {
        HotspotControlPortraitActivity activity = current;
        if (activity != null) {
            activity.finish();
        }
    }
}
