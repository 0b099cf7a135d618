/*
 * Shows the phone-side popups of the car connection flow and routes the user's answers back to the
 * controller and host. Dialog ids 104 (hotspot info and waiting guide) and 105 (battery warning)
 * are passed to the activity's showDialog. createDialog builds those two by id, and prepareDialog
 * attaches the shared show and dismiss listeners, binds each id's views and records
 * ConfigurableDialog instances in dialogList until they are dismissed. currentPopup holds the
 * popup most recently shown by the battery or hotspot binding, and dismissPopup closes it through
 * the activity. The hotspot popup's auto-hide countdown keeps its start stamp and remaining delay
 * in preferences, so a later scheduleAutoHide call resumes it instead of restarting it. The
 * network, head-unit update and Bluetooth popups and the toasts are built and shown directly,
 * outside dialogList.
 */
package com.dornero.uvs.carlink.scenario;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.dialog.BaseDialog;
import com.dornero.uvs.carlink.dialog.ConfigurableDialog;
import com.dornero.uvs.carlink.dialog.ConfirmDialog;
import com.dornero.uvs.carlink.dialog.ConfirmWithIconDialog;
import com.dornero.uvs.carlink.dialog.FullScreenDialog;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.ToastHelper;
import com.dornero.uvs.core.PowerMonitor;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotManager;
import com.dornero.uvs.core.wifi.HotspotStateManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ScenarioUi {

    /**
     * Kept in fields so the matching dismiss methods can reach the shown instance. The pairing
     * dialog is reused until it is dismissed, while the fail dialog is rebuilt on every call.
     */
    ConfigurableDialog bluetoothPairingDialog, bluetoothFailDialog;

    public ScenarioContext controller;

    /**
     * Set when the battery dialog is shown or the hotspot info is populated, and cleared by
     * dismissPopup even if that dismissal throws.
     */
    BaseDialog currentPopup = null;
    Context context = null;
    MainActivity mainActivity = null;
    ScenarioHost callback = null;
    CarlinkPreferences preferences = null;

    private ToastHelper notiFactory;
    private Handler handler;
    private PermissionHelper permissionHelper;
    /**
     * Holds the ConfigurableDialog instances bound by prepareDialog, and dismissListener removes
     * each one again when it closes. The synchronized blocks below use this list as their lock.
     */
    private ArrayList<ConfigurableDialog> dialogList = new ArrayList<ConfigurableDialog>();
    /**
     * Real display size in pixels, written by updateScreenSize. It stays 0 until the first call,
     * and only the battery dialog reads it.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Posted by scheduleAutoHide. It reports the waiting guide as accepted with true,
     * force-dismisses the current popup and clears the stored countdown, so the next schedule
     * starts again from the full 5000 ms.
     */
    private Runnable hideRunnable = new Runnable() {

        public void run() {
            controller.onWaitingGuideOk(true);
            dismissPopup(true);
            if (preferences != null) {
                preferences.resetTimeStampWaitingConnectionPopupSkipDelay();
                preferences.resetTimeRemainedWaitingConnectionPopupSkipDelay();
            }
        }
    };

    /**
     * Sends a local broadcast each time a managed dialog appears. The battery binding and
     * populateHotspotInfo also call it by hand.
     */
    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dornero.uvs.carlink.scenarioui.show"));
        }
    };

    /**
     * Stops tracking a dialog once it closes, so hasDialogs and the bulk dismiss loops only see
     * live instances.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dialog instanceof ConfigurableDialog) {
                dialogList.remove((ConfigurableDialog)dialog);
            }
        }

    };

    /**
     * The context is cast to MainActivity, so any other context type fails here with a
     * ClassCastException.
     */
    public ScenarioUi(Context context, ScenarioHost callback, ScenarioContext controller, CarlinkPreferences preferences, Handler handler, PermissionHelper permissionHelper) {
        this.context = context;
        this.mainActivity = (MainActivity) this.context;
        this.preferences = preferences;
        this.notiFactory = ToastHelper.create(context);
        this.handler = handler;
        this.permissionHelper = permissionHelper;
        this.callback = callback;
        this.controller = controller;
    }

    /**
     * Once the user confirms, a portrait toast repeats the hotspot-off outcome, using duration 1
     * as ToastHelper interprets it.
     */
    public void showHotspotOffPopup() {
        ConfirmDialog.create(this.context).setMessage(R.string.hotspot_off_timeout).setConfirmListener(new ConfirmDialog.ConfirmListener() {
            public void onConfirm() {
                showNotification(null, context.getResources().getString(R.string.start_with_no_uvs_hotspot_off), 1);
            }
        }).show();
    }

    /**
     * The same confirm-then-toast pattern, with an icon dialog for the case where no SIM is
     * available.
     */
    public void showNoSimPopup() {
        ConfirmWithIconDialog.create(this.context).setMessage(R.string.no_ap_without_sim_msg).setTitle(R.string.no_ap_without_sim).setIconResId(R.drawable.icon_nosim).setConfirmListener(new ConfirmWithIconDialog.ConfirmListener() {
            public void onConfirm() {
                showNotification(null, context.getResources().getString(R.string.no_ap_without_sim_msg), 1);
            }
        }).show();
    }

    /**
     * Targets the system Settings tethering screen by explicit component. FLAG_ACTIVITY_NEW_TASK
     * lets the launch work from this context.
     */
    private void openTetherSettings() {
        ComponentName componetName = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componetName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * Both paths open tethering settings: the user confirming, or the 5000 ms timeout firing with
     * no answer.
     */
    public void showWpa2Popup() {
        ConfirmDialog.create(this.context).setMessage(R.string.no_ap_auth_type_wpa2).setTimeout(5000, new ConfirmDialog.TimeoutListener() {

            @Override
            public void onTimeout() {
                openTetherSettings();
            }
        }).setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                openTetherSettings();
            }
        }).show();
    }

    /**
     * Drops any pending hideRunnable and zeroes the stored stamp and remaining time. The next
     * scheduleAutoHide then sees a stamp of 0 and waits the full 5000 ms.
     */
    private void cancelPopupTimer() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
        }
        if (preferences != null) {
            preferences.resetTimeStampWaitingConnectionPopupSkipDelay();
            preferences.resetTimeRemainedWaitingConnectionPopupSkipDelay();
        }
    }

    /**
     * Uses removeDialog rather than dismissDialog, so the activity forgets each showing dialog and
     * must create it again on its next showDialog.
     */
    public void clearDialogs() {
        this.removeShowingDialogs();
    }

    public boolean hasDialogs() {
        return !this.dialogList.isEmpty();
    }

    /**
     * Diagnostic only: writes one warning line for each tracked dialog, with its result code and
     * whether it is showing.
     */
    public void logDialogList() {
        synchronized (this.dialogList) {
            for (ConfigurableDialog dialog : this.dialogList) {
                Log.w("CarlinkUI", String.format("scenario ui mDialogList id: %d isShowing : %s", dialog.getResultCode(), dialog.isShowing()));
            }
        }
    }

    /**
     * Measures the whole display, not just the app window. API 17+ uses getRealMetrics, API 14 to
     * 16 calls getRawWidth and getRawHeight through reflection, and when reflection fails or the
     * API is older it falls back to getWidth and getHeight.
     */
    public void updateScreenSize() {
        int realWidth = 0;
        int realHeight = 0;
        Display display = mainActivity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            realWidth = metrics.widthPixels;
            realHeight = metrics.heightPixels;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception ignored) {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
            }
        } else {
            realWidth = display.getWidth();
            realHeight = display.getHeight();
        }

        this.screenWidth = realWidth;
        this.screenHeight = realHeight;
    }

    public void showNotification(String title, String message, int duration) {
        this.notiFactory.buildPortraitToast(title, message, duration).show();
    }

    /**
     * Pairs the fixed notification title with the message string resource.
     */
    public void showNotificationResource(int resId, int duration) {
        showNotification(this.context.getResources().getString(R.string.noti_title_string),
                this.context.getResources().getString(resId), duration);
    }

    public void dismissPopupIfVisible() {
        this.dismissPopup(false);
    }

    /**
     * With ignoreVisible false, a popup that is no longer showing is left alone. With true,
     * dismissal is attempted anyway. The activity's dismissDialog throws if it never showed that
     * id, so the catch swallows that case and the finally still clears currentPopup.
     */
    public void dismissPopup(boolean ignoreVisible) {
        synchronized (this.dialogList) {
            if (this.currentPopup != null && (ignoreVisible || this.currentPopup.isShowing())) {
                try {
                    this.mainActivity.dismissDialog(this.currentPopup.getResultCode());
                    Log.e("ui-sce-ui", "hidePopup id:" + this.currentPopup.getResultCode());
                } catch (Exception e) {

                } finally {
                    this.currentPopup = null;
                }
            }
        }
    }

    /**
     * Closes every tracked dialog that is showing, except the one about to be shown with the given
     * id.
     */
    private void dismissOtherDialogs(int id) {
        synchronized (this.dialogList) {
            for (ConfigurableDialog dialog : this.dialogList) {
                if (dialog.isShowing() && dialog.getResultCode() != id) {
                    this.mainActivity.dismissDialog(dialog.getResultCode());
                }
            }
        }
    }

    /**
     * Detaches the dismiss listener before each dismissal, so dismissListener does not remove
     * entries from dialogList while this loop iterates it. The list is then emptied in one step.
     */
    public void dismissAllDialogs(boolean ignoreVisible) {
        synchronized (this.dialogList) {
            for (ConfigurableDialog dialog : this.dialogList) {
                if (ignoreVisible || dialog.isShowing()) {
                    dialog.setOnDismissListener(null);
                    this.mainActivity.dismissDialog(dialog.getResultCode());
                }
            }
            this.dialogList.clear();
        }
    }

    private void removeShowingDialogs() {
        synchronized (this.dialogList) {
            for (ConfigurableDialog dialog : this.dialogList) {
                if (dialog.isShowing()) {
                    this.mainActivity.removeDialog(dialog.getResultCode());
                }
            }
        }
    }

    /**
     * Sized from the real display size just measured. Id 105 is stored as the result code that the
     * dismiss calls use. The dialog is not cancelable, so only its yes or no buttons close it.
     */
    private Dialog createBatteryWarningDialog() {
        this.updateScreenSize();
        ConfigurableDialog dialog = new ConfigurableDialog(this.context,
                R.style.CustomDialogV2, R.layout.udialog_battery_checkbox,
                R.id.udialog_battery_main, this.screenWidth, this.screenHeight);
        dialog.setResultCode(105);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dlg_battery_warning_title);
        return dialog;
    }

    /**
     * Runs on every prepare, so the checkbox is reset to unchecked each time the warning is shown.
     * The yes button leaves dismissal to the controller, while no dismisses the dialog itself.
     */
    private void bindBatteryWarningDialog(final BaseDialog dialog) {
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.udialog_battery_cb);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                // Replaces the generic show listener set by prepareDialog. It records this dialog
                // as currentPopup, so dismissPopup can close it, and then still sends the show
                // broadcast.
                ScenarioUi.this.currentPopup = dialog;
                ScenarioUi.this.showListener.onShow(dialog);
            }
        });
        dialog.findViewById(R.id.udialog_battery_btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScenarioUi.this.controller.onBatteryWarningYes(checkBox.isChecked());
            }
        });
        dialog.findViewById(R.id.udialog_battery_btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScenarioUi.this.controller.onBatteryWarningNo(checkBox.isChecked());
                dialog.dismiss();
            }
        });
        ((PercentRelativeLayout) dialog.findViewById(R.id.udialog_battery_checkgroup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });
        checkBox.setChecked(false);
    }

    /**
     * Closes other tracked dialogs first so the battery warning is the only one visible.
     */
    public void showBatteryWarning() {
        this.dismissOtherDialogs(105);
        this.mainActivity.showDialog(105);
    }

    /**
     * Sized from the resource display metrics. On API 26+ it uses a full-screen dialog with a
     * different layout, and the binding below branches on the same check. The user can cancel it
     * with back.
     */
    private Dialog createHotspotInfoDialog() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        BaseDialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog = new FullScreenDialog(this.context, R.layout.hotspot_info_popup, metrics.widthPixels, metrics.heightPixels);
        } else {
            dialog = new ConfigurableDialog(this.context, R.layout.udialog_ap_info,
                    R.id.udialog_ap_info_main, metrics.widthPixels, metrics.heightPixels);
        }
        dialog.setResultCode(104);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Passes onClose to whichever popup is current. Nothing happens when no popup is recorded.
     */
    public void cancelHotspotInfo() {
        if (this.currentPopup != null) {
            this.currentPopup.onClose();
        }
    }



    /**
     * Both showing the dialog and the close callback run populateHotspotInfo, so the SSID,
     * password and battery animation are refreshed each time.
     */
    private void bindHotspotInfoDialog(final BaseDialog dialog) {
        dialog.setCloseListener(new BaseDialog.CloseListener() {

            @Override
            public void onClose() {
                populateHotspotInfo(dialog);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                populateHotspotInfo(dialog);
            }
        });

        // Only the pre-API 26 layout has the auto-hide checkbox. The API 26+ layout has a refresh
        // button instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.udialog_ap_info_cb);
        // Seeded from the stored auto-skip preference. Toggling the box does not write that
        // preference here. Its state reaches the controller through onWaitingGuideOk when the
        // close button is pressed.
        checkBox.setChecked(this.preferences.isReadyGuideSkipAuto());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("ui-sce-ui", "WaitingConnectionPopup onCheckedChanged = " + isChecked);
                if (isChecked) {
                    // Checking the box starts, or resumes, the auto-hide countdown, and unchecking
                    // it cancels and clears the countdown.
                    scheduleAutoHide();
                } else {
                    cancelPopupTimer();
                }
            }
        });
        ((PercentRelativeLayout) dialog.findViewById(R.id.udialog_ap_info_checkbox_group)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.udialog_closebtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onWaitingGuideOk(checkBox.isChecked());
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelPopupTimer();
                dismissListener.onDismiss(dialog);
            }
        });


        // 오레오이상 적용
        } else {
            // Refresh swaps the detail text to the refreshing message and asks the hotspot manager
            // to broadcast a refresh.
            ImageButton refreshButton = (ImageButton) dialog.findViewById(R.id.refresh_btn);
            final TextView detailText = (TextView) dialog.findViewById(R.id.info_text_detail);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailText != null) {
                        detailText.setText(R.string.hotspot_info_txt3);
                    }
                    HotspotManager.getInstance().sendRefreshBroadcast(context);

                }
            });
            Button closeButton = (Button) dialog.findViewById(R.id.udialog_closebtn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onWaitingGuideOk(false);
                }
            });
        }

        // Set for both API branches. It cancels the auto-hide timer, stops tracking the dialog
        // and, on API 26+, restores the detail text so a refresh message does not carry over to
        // the next showing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                    cancelPopupTimer();
                    dismissListener.onDismiss(dialog2);
                    // 오레오이상 적용
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        TextView detailText = (TextView) dialog.findViewById(R.id.info_text_detail);
                        if (detailText != null) {
                            detailText.setText(R.string.hotspot_info_txt2);
                        }
                    }


            }
        });
    }

    /**
     * Records the dialog as currentPopup, fills in the hotspot credentials, schedules auto-hide
     * when the skip preference is on, starts the battery-step animation that matches the charging
     * state, and finally sends the show broadcast.
     */
    private void populateHotspotInfo(BaseDialog dialog) {

        this.currentPopup = dialog;
        // ap name field
        TextView apName = (TextView) dialog.findViewById(R.id.udialog_ap_info_ap_name);
        // ap pw field
        TextView apPassword = (TextView) dialog.findViewById(R.id.udialog_ap_info_ap_password);

        // 마퀴텍스트 사용하기위해 setSelected 메소드 호출
        apName.setSelected(true);
        // TextView marquee scrolling only runs while the view is selected.
        apPassword.setSelected(true);

        // enable marquee_forever to scrolling a textview
        HotspotInfo hotspotInfo = HotspotStateManager.getInstance().getState();
        // When the hotspot state is not valid, both fields keep whatever text they already had.
        if (hotspotInfo.isValid()) {
            apName.setText(hotspotInfo.getSsid());
            apName.setSingleLine(true);
            apPassword.setText(hotspotInfo.getPassword());
            apPassword.setSingleLine(true);

            apName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll forever.
            apName.setMarqueeRepeatLimit(-1);
            apPassword.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            apPassword.setMarqueeRepeatLimit(-1);
        }
        if (this.preferences.isReadyGuideSkipAuto()) {
            scheduleAutoHide();
        }

        ImageView batteryStep = (ImageView) dialog.findViewById(R.id.udialog_ap_info_step3_bettery);
        if (PowerMonitor.isCharging(this.context)) {
            batteryStep.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.popup_info_battery_warning_charging_animation));
        } else {
            batteryStep.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.popup_info_battery_warning_animation));
        }
        // The cast assumes both drawable resources are animation lists. setCallback lets each
        // frame change invalidate the ImageView.
        AnimationDrawable animationDrawable = (AnimationDrawable) batteryStep.getDrawable();

        animationDrawable.setCallback(batteryStep);
        animationDrawable.start();

        this.showListener.onShow(dialog);
    }


    /**
     * Resumes a countdown across calls. On the first call the stamp is 0, so the delay is 5000 and
     * the stamp S and remaining time 5000 are stored. A later call 2000 ms after S gives min(5000
     * - 2000, 5000) = 3000 ms. A call 7000 ms after S gives -2000, which is clamped to 0, so the
     * popup hides at once. uptimeMillis stops during deep sleep.
     */
    public void scheduleAutoHide() {
        long delay = 0;
        long stamp = SystemClock.uptimeMillis();
        long timeStamp = preferences.getTimeStampWaitingConnectionPopupSkipDelay();
        long timeRemained = preferences.getTimeRemainedWaitingConnectionPopupSkipDelay();
        // Never waits longer than 5000 ms, even if the stored remaining time is larger.
        delay = Math.min(timeRemained - (stamp - timeStamp), 5000);
        if (timeStamp != 0) {
            if (delay < 0) {
                delay = 0;
            }
        } else {
            delay = 5000;
        }

        preferences.setTimeStampWaitingConnectionPopupSkipDelay(stamp);
        preferences.setTimeRemainedWaitingConnectionPopupSkipDelay(delay);
        this.handler.postDelayed(this.hideRunnable, delay);
    }

    public void showHotspotInfoPopup() {
        this.dismissOtherDialogs(104);
        this.mainActivity.showDialog(104);
    }


    /**
     * Ids below 100 are rejected with a log line. Only 104 and 105 are built, and any other id
     * returns null.
     */
    public Dialog createDialog(int id) {
        Dialog dialog = null;
        if (id < 100) {
            Log.e("ui-sce-ui", "onCreateDialog : NOT VALID ID");
            return null;
        }
        switch (id) {
            case 104:
                dialog = createHotspotInfoDialog();
                break;
            case 105:
                dialog = createBatteryWarningDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * prepareDialog runs on every showing of a managed dialog, so the contains check keeps the
     * same instance from being added twice.
     */
    private void trackDialog(Dialog dialog) {
        if (dialog instanceof ConfigurableDialog && !this.dialogList.contains(dialog)) {
            this.dialogList.add((ConfigurableDialog) dialog);
        }
    }

    /**
     * Non-BaseDialog, non-ProgressDialog dialogs and ids below 100 are left untouched. The generic
     * listeners are set first, so the id-specific binding can override them: battery replaces the
     * show listener, and hotspot replaces the dismiss listener.
     */
    public void prepareDialog(int id, Dialog dialog) {
        if (!(dialog instanceof BaseDialog) && !(dialog instanceof ProgressDialog)) {
            return;
        }
        if (id < 100) {
            Log.e("ui-sce-ui", "onPrepareDialog : NOT VALID ID");
            return;
        }
        dialog.setOnShowListener(this.showListener);
        dialog.setOnDismissListener(this.dismissListener);
        switch (id) {
            case 104:
                this.bindHotspotInfoDialog((BaseDialog) dialog);
                break;
            case 105:
                this.bindBatteryWarningDialog((BaseDialog) dialog);
                break;
        }
        trackDialog(dialog);
    }

    /**
     * Builds an untracked dialog that closes itself after 5000 ms. The checkbox writes the skip
     * preference immediately, and the timer writes it again just before it closes the dialog.
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void showNetworkNotification() {

        Handler timerHandler = new Handler();

        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        final ConfigurableDialog netDialog = new ConfigurableDialog(this.context,
                R.layout.udialog_noti_network, R.id.network_frame_layout,
                metrics.widthPixels, metrics.heightPixels);
        netDialog.setCancelable(true);
        Button close_btn = (Button) netDialog.findViewById(R.id.network_close_btn);
        final CheckBox chkBox = (CheckBox)netDialog.findViewById(R.id.network_noti_cb);
        chkBox.setChecked(false);
        chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.setNetPopupSkipAuto(true);
                } else {
                    preferences.setNetPopupSkipAuto(false);
                }
            }
        });
        RelativeLayout checkLayout = (RelativeLayout) netDialog.findViewById(R.id.checkbox_group);
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkBox.toggle();
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending timer so onReset is not called a second time when the 5000 ms
                // runnable would have fired.
                timerHandler.removeCallbacksAndMessages(null);
                callback.onReset();
                netDialog.dismiss();
            }
        });
        netDialog.show();

        timerHandler.postDelayed(new Runnable() {
            public void run() {
                preferences.setNetPopupSkipAuto(chkBox.isChecked());
                try{
                    callback.onReset();
                    netDialog.dismiss();
                }catch (IllegalArgumentException e){
                    return;
                }

            }
        }, 5000);  // will close after 5000 = 5sec

    }

    /**
     * Types 0 to 3 each pick a layout, and any other value falls back to the type 0 layout.
     * Checking the box stores the current wall-clock time as the skip mark, and unchecking stores
     * 0.
     */
    public void showHuUpdatePopup(int type) {
        CrashLogger.logVerbose("ui-sce-ui", "showHuUpdatePopup type = " + type);

        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        int layoutId = R.layout.udialog_hu_update_symc;
        if (type == 0) {
            layoutId = R.layout.udialog_hu_update_symc;
        } else if (type == 1) {
            layoutId = R.layout.udialog_hu_update_b98k;
        } else if (type == 2) {
            layoutId = R.layout.udialog_hu_update_hzg;
        } else if (type == 3) {
            layoutId = R.layout.udialog_hu_update_etc;
        }

        final ConfigurableDialog huDialog = new ConfigurableDialog(this.context,
                layoutId, R.id.fold_frame_layout,
                metrics.widthPixels, metrics.heightPixels);
        huDialog.setCancelable(true);
        Button ok_btn = (Button) huDialog.findViewById(R.id.btn_hu_update_ok);
        final CheckBox chkBox = (CheckBox)huDialog.findViewById(R.id.cb_hu_update_noti);
        chkBox.setChecked(false);
        chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.setHuUpdateNotiSkip(System.currentTimeMillis());
                } else {
                    preferences.setHuUpdateNotiSkip(0L);
                }
            }
        });
        RelativeLayout checkLayout = (RelativeLayout) huDialog.findViewById(R.id.checkbox_group);
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkBox.toggle();
            }
        });
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                huDialog.dismiss();
            }
        });
        huDialog.show();
    }

    /**
     * The dialog is created once and reused until dismissBluetoothPairing clears the field, so
     * repeated calls show the same instance.
     */
    public void showBluetoothPairing(){
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        if(bluetoothPairingDialog == null) {
            bluetoothPairingDialog = new ConfigurableDialog(this.context,
                    R.layout.udialog_bluetooth_pairing, R.id.bluetooth_pairing_frame_layout,
                    metrics.widthPixels, metrics.heightPixels);
        }
        bluetoothPairingDialog.show();
    }
    /**
     * Clearing the field means the next showBluetoothPairing builds a fresh dialog.
     */
    public void dismissBluetoothPairing(){
        if(bluetoothPairingDialog != null){
            bluetoothPairingDialog.dismiss();
        }
        bluetoothPairingDialog = null;
    }
    /**
     * Builds a new dialog on every call and replaces the field's reference with it.
     */
    public void showBluetoothConnectionFail() {
        Handler timerHandler = new Handler();
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        bluetoothFailDialog = new ConfigurableDialog(context,
                R.layout.udialog_bluetooth_connection_fail,
                R.id.bluetooth_connection_fail_frame_layout,
                metrics.widthPixels, metrics.heightPixels);
        Button fail_btn = (Button) bluetoothFailDialog.findViewById(R.id.bt_connection_close_btn);
        // The final local lets the button close this exact instance even if a later call replaces
        // the field.
        final ConfigurableDialog failDialog = bluetoothFailDialog;

        fail_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failDialog.dismiss();
            }
        });
        bluetoothFailDialog.show();
    }
    /**
     * Dismisses whichever fail dialog the field currently holds, then clears the field.
     */
    public void dismissBluetoothConnectionFail(){
        if(bluetoothFailDialog != null){
            bluetoothFailDialog.dismiss();
        }
        bluetoothFailDialog = null;
    }
}
