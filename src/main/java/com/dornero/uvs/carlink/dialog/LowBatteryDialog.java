/*
 * Translucent fullscreen activity that hosts the low-battery prompt. On creation and on each new
 * intent, it registers one local receiver for three actions and starts LowBatteryService. When any
 * of those actions arrives, it unregisters, stops the service and finishes, and onDestroy repeats
 * that cleanup. The window starts unfocusable and becomes focusable in onResume, where
 * SystemUiHelper's flags are also applied.
 */
package com.dornero.uvs.carlink.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.ui.LowBatteryService;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class LowBatteryDialog extends Activity {

    /**
     * Registration is posted as message 1, so it runs on a later pass of the main loop rather than
     * inside onCreate or onNewIntent.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                registerReceivers();
            }
        }
    };

    private BroadcastReceiver mBroadcastReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("LowBatteryDialog", "mBroadcastReciever action = " + intent.getAction());

            // Any of the three actions ends the dialog.
            if (intent.getAction().equals("LOWBATTERYCHECK_YES") 
                    || intent.getAction().equals("LOWBATTERYCHECK_NO") 
                    || intent.getAction().equals("exit_lowbattery_popup")) {
                unregisterReceivers();
            }
        }
    };

    private void registerReceivers() {
        // One receiver is registered under three filters, and a single unregisterReceiver call
        // drops all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReciever, new IntentFilter("LOWBATTERYCHECK_YES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReciever, new IntentFilter("LOWBATTERYCHECK_NO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReciever, new IntentFilter("exit_lowbattery_popup"));
        startService(new Intent(LowBatteryDialog.this , LowBatteryService.class));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReciever);
        stopService(new Intent(LowBatteryDialog.this , LowBatteryService.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // requestFeature must come before setContentView, or the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The window starts fullscreen and unfocusable, and onResume clears the unfocusable flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setContentView(R.layout.battery_transulcent);

        mHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        SystemUiHelper.applyUiFlags(window.getDecorView());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        // Removing a pending message keeps registration from running after destroy.
        mHandler.removeMessages(1);
        // Repeats the cleanup from unregisterReceivers. LocalBroadcastManager ignores a receiver
        // that is no longer registered, so this second call is harmless.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReciever);
        stopService(new Intent(LowBatteryDialog.this , LowBatteryService.class));
        super.onDestroy();
    }

}
