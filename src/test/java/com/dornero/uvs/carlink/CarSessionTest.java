package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.dialog.LowBatteryDialog;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A running car session after the setup: the update prompts, the exit question, car mode ending
 * and the battery running low.
 */
@RunWith(RobolectricTestRunner.class)
public class CarSessionTest {
    private Application app;
    private Activity main;

    @Before
    public void startLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivityTest.completeSetup();
        main = Screen.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Screen.startServices(app);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened besides the launcher (the projection request)
        }
    }

    private Dialog shownDialog() {
        Screen.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void updatePromptsCloseOnOkAndTheExitButtonAsksBeforeClosing() {
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(app);
        bus.sendBroadcast(new Intent("com.dornero.uvs.carlink.show.hu.update.popup"));
        Dialog prompt = shownDialog();
        assertNotNull(prompt.findViewById(R.id.udialog_hu_update_main));
        prompt.findViewById(R.id.update_popup_btn_yes).performClick();
        assertFalse(prompt.isShowing());

        bus.sendBroadcast(new Intent("com.dornero.uvs.carlink.show.app.update.popup"));
        prompt = shownDialog();
        assertNotNull(prompt.findViewById(R.id.udialog_app_update_main));
        prompt.findViewById(R.id.update_popup_btn_yes).performClick();
        assertFalse(prompt.isShowing());

        main.findViewById(R.id.main_btn_exit).performClick();
        Dialog exit = shownDialog();
        exit.findViewById(R.id.exit_popup_btn_no).performClick();
        Screen.settle();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.main_btn_exit).performClick();
        shownDialog().findViewById(R.id.exit_popup_btn_yes).performClick();
        Screen.settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingCarModeClosesTheLauncherButNotDuringACall() {
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // A call takes car mode off; the system's exit broadcast leaves the launcher up.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(Configuration.UI_MODE_TYPE_NORMAL, uiMode.getCurrentModeType());
        app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        Screen.settle();
        assertFalse(main.isFinishing());

        // The call ends: car mode is back. The user then leaves car mode: the launcher closes.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Configuration.UI_MODE_TYPE_CAR, uiMode.getCurrentModeType());
        uiMode.disableCarMode(0);
        app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        Screen.settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theBatteryFallingToTheWarningLevelAsksTheUserAndYesEndsTheSession() throws Exception {
        // The user has chosen to be asked; the scenario's ready state starts the power monitor.
        CarlinkPreferences.getInstance().setLowBatteryActionValue(true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("POWER_MONITOR_START"));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Screen.settle();

        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(LowBatteryDialog.class.getName(), warning.getComponent().getClassName());
        Screen.start(warning);
        Screen.startServices(app);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View popup = windows.getViews().get(windows.getViews().size() - 1);
        popup.findViewById(R.id.udialog_battery_checkgroup).performClick();
        popup.findViewById(R.id.udialog_battery_btn_yes).performClick();
        Screen.settle();
        // "Don't ask again" keeps the answer and the popup closes.
        assertTrue(CarlinkPreferences.getInstance().isLowBatteryActionSet());
        assertFalse(CarlinkPreferences.getInstance().isLowBatteryActionValue());
        assertFalse(windows.getViews().contains(popup));
        // The engine ends the session: the launcher is asked to exit.
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("ExitLauncher", false));
    }
}
