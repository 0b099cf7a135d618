package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Process-wide singleton built in a static initializer. From Lollipop on it forwards to
 * EventParser. Earlier versions get LegacyEventParser, which ignores every event and
 * listener.
 */
public class EventDispatcher implements EventListener {
    private static EventDispatcher instance;
    private EventListener parser;
    private EventDispatcher() {
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
            parser = new EventParser();
        }
        else {
            parser = new LegacyEventParser();
        }
    }
    public static EventDispatcher getInstance() {
        return instance;
    }
    static { instance = new EventDispatcher(); }

    @Override
    public void onEvent(AccessibilityEvent event, AccessibilityService service) {
        this.parser.onEvent(event, service);
    }

    @Override
    public void setCallback(Callback listener) {
        this.parser.setCallback(listener);
    }
}
