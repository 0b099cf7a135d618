package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Process-wide singleton built in a static initializer. From Lollipop on it forwards to
 * WindowsEventParser. Earlier versions get LegacyEventParser, which ignores every event and
 * listener.
 */
public class ParserDispatcher implements EventParser {
    private static ParserDispatcher instance;
    private EventParser parser;
    private ParserDispatcher() {
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
            parser = new WindowsEventParser();
        }
        else {
            parser = new LegacyEventParser();
        }
    }
    public static ParserDispatcher getInstance() {
        return instance;
    }
    static { instance = new ParserDispatcher(); }

    @Override
    public void parseEvent(AccessibilityEvent event, AccessibilityService service) {
        this.parser.parseEvent(event, service);
    }

    @Override
    public void setListener(SnapshotListener listener) {
        this.parser.setListener(listener);
    }
}
