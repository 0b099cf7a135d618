/*
 * Attaches app state to crash reports as Crashlytics custom keys. init creates the single
 * instance, which at once writes the build info and a false connection flag. Each later record
 * call overwrites one key. recordConnectionState also appends a timestamped entry to a short
 * rolling list of recent events and writes the whole list out after each change.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dornero.uvs.core.common.UVSEngineState;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.mediashare.MediaShareInfo;

import java.util.ArrayList;
import java.util.List;

public class CrashReporter {
    private static CrashReporter instance;
    private Context context;
    private List<String> recentEvents;

    /**
     * Each constant maps to the custom key name shown in the report; setValue writes that key
     * through FirebaseCrashlytics.
     */
    private enum InfoKey {
        BUILD_INFO("Build Info"),
        CONNECTION("Connection State"),
        CONNECTION_MODE("Connection mode"),
        SINK_INFO("Sink info"),
        APP_INFO("App Info"),
        MEDIASHARE_INFO("MediaShare Info"),
        RECENT_EVENTS("Recent events");

        String key;
        InfoKey(String keyString) {
            key = keyString;
        }

        public void setValue(String value) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }

        public void setValue(Boolean value) {
            // The Boolean is unboxed, so a null value throws NullPointerException.
            FirebaseCrashlytics.getInstance().setCustomKey(key, value.booleanValue());
        }
    }

    public static void init(Context ctx) {
        // Later calls keep the first instance and ignore their context.
        if(null == instance) {
            instance = new CrashReporter(ctx);
        }
    }

    private CrashReporter(Context ctx) {
        context = ctx;
        recentEvents = new ArrayList<>();

        this.recordBuildInfo();
    }

    private void recordBuildInfo() {
        // CONNECTION starts as a boolean and is replaced by an engine event name in
        // recordConnectionState.
        InfoKey.CONNECTION.setValue(false);
        final String buildInfo = "Type : release\n flavor : production";
        InfoKey.BUILD_INFO.setValue(buildInfo);
    }

    public static CrashReporter getInstance() {
        return instance;
    }

    public void recordMediaShare(MediaShareInfo mediaShareInfo) {
        // mediaShareInfo must not be null; its toString is stored as is.
        InfoKey.MEDIASHARE_INFO.setValue(mediaShareInfo.toString());
    }

    public void recordConnectionMode(int mode) {
        // Only 0 maps to SOCKET; any other mode, including negative values, is recorded as USB.
        if(mode == 0) {
            InfoKey.CONNECTION_MODE.setValue("SOCKET");
        } else  {
            InfoKey.CONNECTION_MODE.setValue("USB");
        }
    }

    public void recordConnectionState(UVSEngineState.EngineEvent state, SinkInfo sinkInfo) {

        InfoKey.CONNECTION.setValue(state.name());

        if(null != sinkInfo) {
            // Sink info is kept from the last non-null call; a null sinkInfo leaves the previous
            // value in place.
            InfoKey.SINK_INFO.setValue("(" + System.currentTimeMillis() + ")" + sinkInfo.toString());
        }
        appendEvent("(" + System.currentTimeMillis() + ")" + state.name());

        // List.toString yields the bracketed, comma-separated entries, each ending in a newline.
        InfoKey.RECENT_EVENTS.setValue(recentEvents.toString());
    }

    private void appendEvent(String event) {
        // The check runs before adding, so the list holds at most six entries: with six already
        // present, the oldest is dropped and the new one makes six again.
        if(recentEvents.size() > 5) {
            recentEvents.remove(0);
        }

        recentEvents.add(event + "\n");
    }
}
