package com.dornero.uvs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.control.rotation.AppOrientationManager;
import com.dornero.uvs.core.control.rotation.OrientationController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's own rotation manager, as the engine service starts it, with a head unit
 * (stubs/headunit) connected: per-app rotation from the installed apps and the bundled white list
 * (OrientationAppList/white_list.txt), and the user's orientation lock.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoRotationTest {
    private final EngineEventsTest session = new EngineEventsTest();
    private ActivityInfo sensor;
    private ActivityInfo portrait;

    private static ActivityInfo install(String packageName, int screenOrientation) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.screenOrientation = screenOrientation;
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.activities = new ActivityInfo[] {activity};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        return activity;
    }

    @Before
    public void connectTheHeadUnit() throws Exception {
        // Installed before the engine starts, so its scan of the installed apps finds them.
        sensor = install("com.example.sensor", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        portrait = install("com.example.portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        session.connectTheHeadUnit();
    }

    @After
    public void disconnect() throws Exception {
        session.disconnect();
    }

    @Test
    public void theEnginesRotationManagerAnswersPerAppAndAppliesTheUsersLock() throws Exception {
        AutoRotationManager rotation = ReflectionHelpers.getField(session.service.get(), "orientationController");
        OrientationController controller = ReflectionHelpers.getField(rotation, "orientationController");
        AppOrientationManager apps = ReflectionHelpers.getField(controller, "appList");

        assertTrue(rotation.started);
        assertTrue(EngineEventsTest.waitFor(() -> apps.getOrientation(portrait.packageName, portrait.name) == 3));
        assertEquals(2, apps.getOrientation(sensor.packageName, sensor.name));
        assertEquals(-1, apps.getOrientation("com.example.unknown", "com.example.unknown.Main"));

        // The portrait app is updated to follow the sensor; the system says so with a package: URI.
        install(portrait.packageName, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + portrait.packageName)));
        assertTrue(EngineEventsTest.waitFor(() -> apps.getOrientation(portrait.packageName, portrait.name) == 2));

        // An app installed while the unit is connected is added on the system's broadcast.
        ActivityInfo added = install("com.example.added", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added.packageName)));
        assertTrue(EngineEventsTest.waitFor(() -> apps.getOrientation(added.packageName, added.name) == 3));

        // The stored lock becomes portrait (1) while the unit is connected.
        CarlinkPreferences.getInstance().setOrientationLock(1);
        assertEquals(1, (int) ReflectionHelpers.getField(controller, "userOrientation"));
        session.show("com.google.android.apps.maps");
        assertTrue(EngineEventsTest.waitFor(() -> ReflectionHelpers.getField(controller, "overlayView") != null));
        View overlay = ReflectionHelpers.getField(controller, "overlayView");
        assertEquals(1, ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenOrientation);

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("orientation_lock_portrait"));
        assertTrue(EngineEventsTest.waitFor(() -> ReflectionHelpers.getField(controller, "keepLock")));

        // The user turns the system's auto-rotate on: the lock is turned off.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        assertTrue(EngineEventsTest.waitFor(() -> ShadowToast.getLatestToast() != null));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_main_textview);
        assertEquals("The orientation lock was turned off.", toast.getText().toString());
        assertFalse(CarlinkPreferences.getInstance().isOrientationLockOn());
    }

    @Test
    public void anAppAskedForBeforeTheScanEndsGetsTheSameOrientationCodes() {
        AppOrientationManager apps = new AppOrientationManager(RuntimeEnvironment.getApplication());
        ActivityInfo landscape = install("com.example.landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        assertEquals(3, apps.getOrientation(portrait.packageName, portrait.name));
        assertEquals(2, apps.getOrientation(sensor.packageName, sensor.name));
        assertEquals(-1, apps.getOrientation(landscape.packageName, landscape.name));
        apps.release();
    }
}
