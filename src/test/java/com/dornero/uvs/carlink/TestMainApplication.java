package com.dornero.uvs.carlink;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.telecom.TelecomManager;

import com.dornero.uvs.core.display.TouchMethodChecker;
import com.dornero.uvs.core.display2.ScreenMonitor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Robolectric picks this test twin of the manifest's MainApplication (its name) for every test.
 * A device runs MainApplication.onCreate once a process, while Robolectric builds a new
 * application for each test in the same class loader: after each test the process-wide singletons
 * that onCreate sets up are put back to their first state, so the next onCreate finds them unset.
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {
    /** Singletons whose init runs once a process: their field goes back to null. */
    private static final String[][] UNSET = {
            {"com.dornero.uvs.carlink.preference.CarlinkPreferences", "instance"},
            {"com.dornero.uvs.carlink.util.CallStateMonitor", "instance"},
            {"com.dornero.uvs.carlink.util.AnalyticsTracker", "instance"},
            {"com.dornero.uvs.carlink.util.CrashReporter", "instance"},
            {"com.dornero.uvs.core.StatePublisher", "instance"},
            {"com.dornero.uvs.core.api.ApiManager", "sInstance"},
            {"com.dornero.uvs.core.callscreen.CallStateMonitor", "instance"},
            {"com.dornero.uvs.core.transport.UsbAoaManager", "instance"},
    };
    /** Process-wide flags: back to false. */
    private static final String[][] CLEAR = {
            {"com.dornero.uvs.carlink.starter.ScenarioManager", "tutorialShown"},
            {"com.dornero.uvs.carlink.starter.ScenarioManager", "hotspotDismissed"},
            {"com.dornero.uvs.core.accessibility.TopActivityAccessibility", "serviceConnected"},
    };
    /** Singletons created with their class: a new one replaces the old. */
    private static final String[] RENEW = {
            "com.dornero.uvs.core.wifi.HotspotManager",
            "com.dornero.uvs.core.wifi.HotspotStateManager",
            "com.dornero.uvs.carlink.carmode.CarModeControl",
    };

    /**
     * What a phone always has is in place before the app starts: a home launcher, a dialer and a
     * messaging app (the defaults), the sticky battery state (80 %, on battery) and the Bluetooth
     * address apps are shown.
     */
    @Override
    public void onCreate() {
        install("com.android.launcher3", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        install("com.android.dialer", new Intent(Intent.ACTION_DIAL), new Intent(Intent.ACTION_DIAL).setPackage("com.android.dialer"));
        shadowOf((TelecomManager) getSystemService(TELECOM_SERVICE)).setDefaultDialerPackage("com.android.dialer");
        install("com.android.messaging", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.messaging"));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        super.onCreate();
    }

    /** A system app whose one activity answers the given intents. */
    private void install(String packageName, Intent... intents) {
        install(getPackageManager(), packageName, packageName.substring(packageName.lastIndexOf('.') + 1), intents);
    }

    /** An app with the given label whose one activity answers the given intents. */
    static void install(PackageManager packageManager, String packageName, String label, Intent... intents) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        for (Intent intent : intents) {
            shadowOf(packageManager).addResolveInfoForIntent(intent, info);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            for (String[] entry : UNSET) {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String[] entry : CLEAR) {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
            for (String name : RENEW) {
                Class<?> type = Class.forName(name);
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, constructor.newInstance());
            }
            Field app = CarlinkManager.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(CarlinkManager.getInstance(), null);
            Field screen = ScreenMonitor.class.getDeclaredField("context");
            screen.setAccessible(true);
            screen.set(ScreenMonitor.getInstance(), null);
            // The next start runs car mode (and with it the favourites' worker) again.
            for (String flag : new String[] {"carModeStarted", "hotkeyServiceRunning"}) {
                Field field = CarlinkManager.class.getDeclaredField(flag);
                field.setAccessible(true);
                field.setBoolean(CarlinkManager.getInstance(), false);
            }
            // The touch method is detected once a process, from the phone's maker.
            TouchMethodChecker.getInstance().reset();
            CarlinkManager.pendingRestart = false;
            CarlinkManager.carModeRunning = false;
            CarlinkManager.hideLauncher = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
