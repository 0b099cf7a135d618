package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Used below Lollipop. Every event and listener is ignored, so no snapshots are ever reported.
 */
public class LegacyEventParser implements EventParser {

    @Override
    public void parseEvent(AccessibilityEvent event, AccessibilityService service) {

    }

    @Override
    public void setListener(SnapshotListener listener) {

    }
}
