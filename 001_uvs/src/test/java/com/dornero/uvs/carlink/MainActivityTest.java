package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.starter.ScenarioManager;
import com.dornero.uvs.carlink.starter.StarterActivity;
import com.dornero.uvs.core.UVSEngineV1;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start: the launcher intent opens MainActivity, which hands on to the starter
 * wizard while a setup step is pending and otherwise starts the engine and shows the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** What the starter wizard has the user do, done: services, permissions and agreements. */
    static void completeSetup() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + TopActivityAccessibility.class.getName());
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(TopActivityAccessibility.class).create().get(), "onServiceConnected");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        CarlinkPreferences.getInstance().setMirroringAgreement(true);
        CarlinkPreferences.getInstance().setBtMac("00:11:22:33:44:55");
        ScenarioManager.setHotspotDismissed(true);
        ScenarioManager.setTutorialShown(true);
    }

    @Test
    public void theLauncherIntentLeadsANewPhoneToTheStarterWizard() throws Exception {
        Activity main = Screen.start(launcherIntent());
        Intent next = shadowOf(main).getNextStartedActivity();

        assertTrue(main.isFinishing());
        assertEquals(StarterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withTheSetupDoneTheEngineStartsAndTheFavouritesShow() throws Exception {
        completeSetup();

        Activity main = Screen.start(launcherIntent());
        Screen.startServices(RuntimeEnvironment.getApplication());
        String screen = Screen.describe(main);

        assertFalse(main.isFinishing());
        assertTrue(CarlinkManager.getInstance().isCarModeRunning());
        assertEquals(Configuration.UI_MODE_TYPE_CAR, ((UiModeManager) main.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Disconnected", shadowOf(shadowOf(notifications).getNotification(1005)).getContentTitle().toString());
        assertTrue(screen, screen.contains("#text_favorite_label \"Map\""));
        assertTrue(screen, screen.contains("#text_favorite_label \"Messages\""));
    }

    @Test
    public void theExitBroadcastReleasesTheAppStopsTheEngineAndClosesTheLauncher() throws Exception {
        completeSetup();
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Screen.start(launcherIntent());
        Screen.startServices(app);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dornero.uvs.carlink.mainactivity.exit"));
        Screen.settle();

        assertTrue(main.isFinishing());
        assertFalse(((MainApplication) app).isReady());
        List<String> stopped = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(UVSEngineV1.class.getName()));
    }

    @Test
    public void theExitExtraEndsTheLauncherWhenNoCarSessionRuns() throws Exception {
        Activity main = Screen.start(launcherIntent().putExtra("ExitLauncher", true));

        assertTrue(main.isFinishing());
        assertFalse(CarlinkManager.getInstance().isCarModeRunning());
    }
}
