package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.bluetooth.BluetoothUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

/**
 * The starter's connection-info step has SettingCheckService find the phone's Bluetooth address:
 * Bluetooth is switched on for it, and where the phone hides the address from apps (it hands them
 * 02:00:00:00:00:00) the accessibility service reads it from the device-info settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMacLookupTest {

    @Test
    public void theAddressShownInTheDeviceSettingsIsStoredAndBluetoothGoesBackOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityTest.completeSetup();
        CarlinkPreferences.getInstance().setBtMac("");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);

        Activity main = Screen.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity starter = Screen.start(shadowOf(main).getNextStartedActivity());
        Screen.startServices(app);
        starter.findViewById(R.id.starter_setting_next_btn).performClick();
        Screen.settle();
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Screen.settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (opened != null && !Settings.ACTION_DEVICE_INFO_SETTINGS.equals(opened.getAction())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, opened.getAction());

        AccessibilityNodeInfo shown = AccessibilityNodeInfo.obtain();
        shown.setText("AC:37:43:9F:10:2B");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(shown);
        TopActivityAccessibility.getInstance().onAccessibilityEvent(event);
        Screen.settle();

        assertEquals("AC:37:43:9F:10:2B", CarlinkPreferences.getInstance().getBtMac());
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
    }

    @Test
    public void anAdapterThatHandsNoAddressGivesAnEmptyOne() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);

        assertEquals("", BluetoothUtils.getBluetoothAddress(RuntimeEnvironment.getApplication()));
    }
}
