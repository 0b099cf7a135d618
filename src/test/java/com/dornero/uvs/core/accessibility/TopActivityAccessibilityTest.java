package com.dornero.uvs.core.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityRecord;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.HotspotControlPortraitActivity;
import com.dornero.uvs.core.wifi.HotspotControllerOreo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The accessibility service (created from its manifest entry) runs the work the program posts to
 * it, here the hotspot switch on the tethering settings, on the window events the system sends,
 * with the portrait hotspot control screen held until the work's overlay hides.
 */
@RunWith(RobolectricTestRunner.class)
public class TopActivityAccessibilityTest {

    private static AccessibilityEvent settingsEvent(AccessibilityNodeInfo screen) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.settings");
        shadowOf((AccessibilityRecord) event).setSourceNode(screen);
        return event;
    }

    @Test
    public void postedWorkOpensItsScreenClicksOnTheEventsAndReportsItsResult() {
        Application app = RuntimeEnvironment.getApplication();
        TopActivityAccessibility service = Robolectric.buildService(TopActivityAccessibility.class).create().get();
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("onSuccessManualApControl");
        filter.addAction("onFailManualApControl");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        TopActivityAccessibility.postWork(new HotspotControllerOreo(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // Under the settings, the portrait hotspot control screen (started first).
        Intent portrait = shadowOf(app).getNextStartedActivity();
        assertEquals(HotspotControlPortraitActivity.class.getName(), portrait.getComponent().getClassName());
        Activity held = Robolectric.buildActivity(HotspotControlPortraitActivity.class, portrait).setup().get();

        AccessibilityNodeInfo toggle = AccessibilityNodeInfo.obtain();
        toggle.setClassName(Switch.class.getName());
        toggle.setCheckable(true);
        AccessibilityNodeInfo screen = AccessibilityNodeInfo.obtain();
        shadowOf(screen).addChild(toggle);
        service.onAccessibilityEvent(settingsEvent(screen));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(toggle).getPerformedActions());

        toggle.setChecked(true);
        service.onAccessibilityEvent(settingsEvent(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("onSuccessManualApControl"), results);
        assertEquals(1, shadowOf(toggle).getPerformedActions().size());
        // With no work left the overlay hides and closes the portrait screen.
        assertFalse(held.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(held.isFinishing());
    }
}
