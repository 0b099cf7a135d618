/*
 * Accepts CONTROL broadcasts and forwards commands 0 (start), 1 (stop) and 2 (status) to
 * ControlInterfaceService, starting it with the command as an int extra. Other values, including
 * -1 when the extra is missing, are only logged with the intent.
 */
package com.dornero.uvs.carlink.control_interface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ControlInterfaceReceiver extends BroadcastReceiver {

    /**
     * Uses the same command extra key that ControlInterfaceService reads back.
     */
    void sendCommand(Context context, int command) {
        Intent serviceIntent = new Intent(context, ControlInterfaceService.class);
        serviceIntent.putExtra("command", command);
        context.startService(serviceIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("InterfaceReceiver", "onReceive " + intent);

        if (intent.getAction().equals("carlink.intent.action.CONTROL")) {
            int command = intent.getIntExtra("command", -1);
            if (command == 0) {
                Log.i("InterfaceReceiver", "START");
                sendCommand(context, command);
            } else if (command == 1) {
                Log.i("InterfaceReceiver", "STOP");
                sendCommand(context, command);
            } else if (command == 2) {
                Log.i("InterfaceReceiver", "STATUS");
                sendCommand(context, command);
            }
        }
    }
}
