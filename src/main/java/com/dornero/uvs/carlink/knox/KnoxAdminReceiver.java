/*
 * Both admin callbacks resolve a localized string from the context the system passes in and hand
 * it to one shared helper that shows it as a short toast. No state is kept and no policy is
 * applied here.
 */
package com.dornero.uvs.carlink.knox;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dornero.uvs.carlink.R;

/**
 * Shows a toast when device admin is either enabled or disabled.
 */

public class KnoxAdminReceiver extends DeviceAdminReceiver {

    /**
     * Package-private so both callbacks share it; it uses whichever context the callback received.
     */
    void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, context.getResources().getString(R.string.admin_enabled));
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, context.getResources().getString(R.string.admin_disabled));
    }
}
