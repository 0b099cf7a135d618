/*
 * Shows a low-battery warning as a full-screen overlay window owned by a service, with yes and no
 * buttons and a "remember" checkbox. onCreate prepares the window parameters and inflater and then
 * calls showPopup. showPopup inflates the layout, routes clicks to onClick, loads the checkbox
 * from CarlinkPreferences and adds the view to the window manager. Either button saves the
 * checkbox and the choice, sends the local broadcast "LOWBATTERYCHECK_YES" or
 * "LOWBATTERYCHECK_NO", and stops the service. A start intent with action "exit_lowbattery_popup"
 * also closes it, and an orientation change rebuilds the popup.
 */
package com.dornero.uvs.carlink.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.utils.DeviceUtil;

public class LowBatteryService extends Service implements View.OnClickListener {
    CarlinkPreferences settings = null;
    private WindowManager windowManager = null;
    LayoutInflater inflater = null;
    private WindowManager.LayoutParams layoutParams = null;
    private View popupView = null;
    View yesButton = null;
    View noButton = null;
    PercentRelativeLayout checkGroup = null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    CheckBox checkBox = null;

    /**
     * Orientation the popup was last laid out in. updateOrientation sets it after each showPopup,
     * and onConfigurationChanged compares against it. It stays UNDEFINED until the first show.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    @Override
    public void onCreate() {

        super.onCreate();

        Log.i("LowBatteryService", "onCreate++");

        settings = CarlinkPreferences.getInstance();
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);


        // Builds a full-screen translucent overlay. FLAG_NOT_FOCUSABLE leaves key focus with other
        // windows. The window type comes from DeviceUtil.getOverlayType, which is given
        // TYPE_PHONE.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Runs last because showPopup depends on windowManager, inflater and layoutParams, all set
        // just above.
        showPopup();

        Log.i("LowBatteryService", "onCreate--");
    }
   @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Any other action, or none, leaves the popup up. START_NOT_STICKY means the system does
        // not restart the service after killing it unless it is started again.
        String action = intent.getAction();
        if (action != null && action.compareTo("exit_lowbattery_popup") == 0) {
            Log.w("LowBatteryService", " action = " + action +" ...exit");
            stopPopup();
        }
        return START_NOT_STICKY;
    }


    private void showPopup() {

        // Takes an existing view off screen before inflating a new one, so a rebuild after
        // rotation leaves a single popup.
        if (popupView != null) {
            windowManager.removeView(popupView);
            popupView = null;
        }

        popupView = inflater.inflate(R.layout.udialog_battery_checkbox, null);
        ((TextView)popupView.findViewById(R.id.udialog_header_textview)).setText(R.string.dlg_battery_warning_title);

        ((TextView)popupView.findViewById(R.id.lowBattery_warning_text)).setText(R.string.dlg_battery_warning_end);
        yesButton = popupView.findViewById(R.id.udialog_battery_btn_yes);
        yesButton.setOnClickListener(this);

        noButton = popupView.findViewById(R.id.udialog_battery_btn_no);
        noButton.setOnClickListener(this);
        checkBox = (CheckBox)popupView.findViewById(R.id.udialog_battery_cb);
        // The checkbox opens in the state stored as isLowBatteryActionSet.
        checkBox.setChecked(settings.isLowBatteryActionSet());
        checkGroup = (PercentRelativeLayout)popupView.findViewById(R.id.udialog_battery_checkgroup);
        checkGroup.setOnClickListener(this);
        windowManager.addView(popupView, layoutParams);
        // Records the orientation in use now, so onConfigurationChanged rebuilds only when it
        // really differs.
        updateOrientation();
    }

    @Override

    public void onClick(View v) {
        switch(v.getId()) {

            case R.id.udialog_battery_btn_yes: {

                // Both buttons store the checkbox as isLowBatteryActionSet and, when it is
                // checked, reset the action value to false. They differ only in the "no" flag
                // (false here, true for no) and in the broadcast name.
                settings.setLowBatteryActionSet(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    settings.setLowBatteryActionValue(false);
                }
                settings.setLowBatteryActionNoSet(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("LOWBATTERYCHECK_YES"));
                stopPopup();
            }break;
            case R.id.udialog_battery_btn_no: {

                settings.setLowBatteryActionSet(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    settings.setLowBatteryActionValue(false);
                }
                settings.setLowBatteryActionNoSet(true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("LOWBATTERYCHECK_NO"));
                stopPopup();
            }break;
            case R.id.udialog_battery_checkgroup: {
                // A tap anywhere in the group row flips the checkbox. Nothing is saved until one
                // of the buttons is pressed.
                checkBox.toggle();
            }
            break;
        }
    }


    /**
     * Nulls windowManager, layoutParams and popupView after removing the view. A later call then
     * skips the removal, such as onDestroy's stopPopup after a button has already stopped the
     * service.
     */
    private void removePopup() {

        Log.i("LowBatteryService", "removeView!!");
        if (popupView != null) {
            if (windowManager != null) {
                windowManager.removeView(popupView);

                windowManager = null;
                layoutParams = null;
                popupView = null;
            }
        }
    }
    /**
     * Removes the window before stopSelf. onDestroy calls this again, and the null checks in
     * removePopup turn that second call into a no-op.
     */
    private void stopPopup() {
        removePopup();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopPopup();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        super.onConfigurationChanged(newConfig);
        // Rebuilds only on a real orientation change. showPopup removes the old view and records
        // the new orientation.
        if (newConfig.orientation != orientation) {
            showPopup();
        }
    }

    /**
     * Maps display rotation to orientation. ROTATION_90 or ROTATION_270 gives
     * ORIENTATION_LANDSCAPE, and 0 or 180 gives portrait, matching the values carried by
     * Configuration.orientation.
     */
    public void updateOrientation() {

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int rotation = display.getRotation();

        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
        {
            // the device is in portrait as the natural orientation of the device is portrait
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        else {
            // the device is in landscape
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
    }
}
