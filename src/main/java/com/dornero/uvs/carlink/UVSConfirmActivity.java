/*
 * Shows confirmation dialogs whose message is a string resource id passed in the "textId" intent
 * extra. onCreate and onNewIntent both post the intent to the handler, which calls showConfirm.
 * Dialogs are kept in a SparseArray keyed by that id, so a repeated id shows the existing dialog
 * again instead of creating another. Confirming a dialog removes it and shows the remaining one
 * with the largest id. The activity finishes once none remain or an "exit_confirm" local broadcast
 * arrives.
 */
package com.dornero.uvs.carlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.dialog.ConfirmDialog;

public class UVSConfirmActivity extends AppCompatActivity {

    /**
     * Guarded by the synchronized blocks in showConfirm and onConfirmDismissed; SparseArray keeps
     * its keys sorted in ascending order.
     */
    private SparseArray<ConfirmDialog> pendingDialogs = new SparseArray<>();

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showConfirm((Intent)msg.obj);
            }
        }
    };

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.w("UVSConfirmActivity", "mBroadcastReciever action = " + intent.getAction());
            if (intent.getAction().equals("exit_confirm")) unregisterExitReceiver();
        }
    };

    private void unregisterExitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        finish();
    }

    private void showConfirm(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // finish when an "exit_confirm" broadcast arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("exit_confirm"));

        synchronized (pendingDialogs) {
            final int textId = extras.getInt("textId");
            // A missing extra reads as 0, which is not a valid resource id, so no dialog is shown.
            if (textId == 0) return;
            String text;
            try {
                text = getResources().getString(textId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (pendingDialogs.indexOfKey(textId) >= 0) {
                pendingDialogs.get(textId).show();
            } else {
                final ConfirmDialog dialog = ConfirmDialog.create(this);
                dialog.setMessage(text)
                        .setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                onConfirmDismissed(textId, dialog);
                            }
                        }).show();
                pendingDialogs.append(textId, dialog);
            }
        }
    }

    private void onConfirmDismissed(int id, ConfirmDialog dialog) {
        synchronized (pendingDialogs) {
            pendingDialogs.remove(id);
            if (pendingDialogs.size() > 0) {
                topDialog().show();
            } else {
                unregisterExitReceiver();
            }
        }
    }

    private ConfirmDialog topDialog() {
        // valueAt on the last index gives the dialog with the largest textId, not the one added
        // most recently.
        return pendingDialogs.valueAt(pendingDialogs.size()-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("textId") ) {
            Log.w("UVSConfirmActivity", "invalid parameter...exit");
            finish();
            return;
        }
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the dialog shows over whatever lies beneath the
        // activity.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Posting defers showConfirm until after onCreate returns; what 1 is the only message code
        // that handleMessage acts on.
        handler.sendMessage(handler.obtainMessage(1, getIntent()));
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // A new intent sent to the running instance takes the same path, adding its dialog to
        // those already pending.
        handler.sendMessage(handler.obtainMessage(1, newIntent));
    }
}
