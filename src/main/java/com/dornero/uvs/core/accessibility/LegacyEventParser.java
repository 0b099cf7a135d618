/*
 * Implements EventListener with empty methods, so every event and callback passed to it is
 * discarded.
 */
package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class LegacyEventParser implements EventListener {

    @Override
    public void onEvent(AccessibilityEvent event, AccessibilityService service) {

    }

    @Override
    public void setCallback(Callback listener) {

    }
}
