package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.starter.ScenarioManager;
import com.dornero.uvs.carlink.starter.StarterActivity;
import com.dornero.uvs.carlink.ui.main.ItemGridView;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.UVSEngineV1;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotStateManager;

import headunit.HeadUnitStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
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
    public void withStartFullScreenOnTheLaunchShowsTheAppsHomeWithItsPages() throws Exception {
        completeSetup();
        CarlinkPreferences.getInstance().setStartFullScreen(true);
        LauncherScreensTest.install("com.example.nav", "Nav");

        Screen.start(launcherIntent());
        Screen.startServices(RuntimeEnvironment.getApplication());

        View apps = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, apps.findViewById(R.id.btn_search).getVisibility());
        assertEquals(List.of("Nav"), LauncherScreensTest.texts(apps, R.id.textview_apps_label));
    }

    @Test
    public void theManufacturerSlotShowsTheHotspotInfoAndForAConnectedPipUnitItsButtons() throws Exception {
        completeSetup();
        Application app = RuntimeEnvironment.getApplication();
        // What the system does for the app's bindService: the engine service is created and its
        // binder handed to the app's connection.
        Intent bind = new Intent(IUVSEngine.class.getName()).setClassName(app, UVSEngineV1.class.getName());
        ServiceController<UVSEngineV1> engine = Robolectric.buildService(UVSEngineV1.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), engine.get().onBind(bind));
        Activity main = Screen.start(launcherIntent());
        // The phone's hotspot comes on: the launcher shows its details and waits for the unit.
        HotspotInfo hotspot = new HotspotInfo();
        hotspot.setEnabled(true);
        hotspot.setSsid("CarLink-1234");
        hotspot.setSecurityName("WPA2_PSK");
        HotspotStateManager.getInstance().setState(hotspot);
        Screen.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.udialog_closebtn).performClick();
        AdapterView<?> slots = LauncherScreensTest.find(main.getWindow().getDecorView(), ItemGridView.class).get(0);

        LauncherScreensTest.tap(slots, 7);
        assertTrue(info.isShowing());

        String pip = new String(HeadUnitStandIn.defaultSinkInfo(), StandardCharsets.UTF_8)
                .replace("</SoftwareInfo>", "<UI><SupportUIPIPButton>true</SupportUIPIPButton></UI></SoftwareInfo>");
        try (HeadUnitStandIn unit = new HeadUnitStandIn(pip.getBytes(StandardCharsets.UTF_8))) {
            unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), UIConstants.serverPort));
            for (int i = 0; i < 200 && !CarlinkManager.getInstance().getVendorManager().isConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            LauncherScreensTest.tap(slots, 7);
            View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals(List.of("Home"), LauncherScreensTest.texts(popup, R.id.label_manufacturer_home));
            assertEquals(List.of("PiP"), LauncherScreensTest.texts(popup, R.id.label_manufacturer_pip));
        } finally {
            engine.destroy();
        }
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
