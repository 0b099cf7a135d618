/*
 * Started, unbound service that carries out commands from ControlInterfaceReceiver. Command 0
 * marks a pending restart, hides the launcher and opens MainActivity. Command 1 exits the launcher
 * if car mode is running and stops the service. Command 2 broadcasts a mirroring status request if
 * car mode is running. Commands 0 and 2 leave the service running, while command 1, unknown
 * commands and a null intent stop it.
 */
package com.dornero.uvs.carlink.control_interface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainActivity;

public class ControlInterfaceService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ControlInterfaceService", "onBind - " + intent);
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("ControlInterfaceService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("ControlInterfaceService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ControlInterfaceService", "onStartCommand - " + intent);
        // A null intent arrives when the system restarts the service after its process was killed,
        // and there is no command to run then.
        if (intent == null) {
            Log.e("ControlInterfaceService", "intent is NULL");
            stopSelf();
            return START_NOT_STICKY;
        }
        int command = -1;
        if (intent.hasExtra("command")) {
            command = intent.getIntExtra("command", -1);
            Log.i("ControlInterfaceService", "command = " + command);
        } else {
            Log.e("ControlInterfaceService", "no command");
        }
        if (command == 0) {
            launchDirectMode();
        } else if (command == 1) {
            stopDirectMode();
        } else if (command == 2) {
            checkMirroringStatus();
        } else {
            Log.e("ControlInterfaceService", "Unknow command : " + command);
            stopSelf();
        }
        // The base implementation returns START_STICKY, which is what permits such restarts with a
        // null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    void launchDirectMode() {
        Log.i("ControlInterfaceService", "launchDirectMode");

        // Both manager calls come before startActivity, so their state is already set when
        // MainActivity is asked to start.
        CarlinkManager.getInstance().markPendingRestart();

        CarlinkManager.getInstance().setHideLauncher(true);

        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK is required to start an activity from a service context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    void stopDirectMode() {
        Log.i("ControlInterfaceService", "stopDirectMode++");

        if (CarlinkManager.getInstance().isCarModeRunning()) {
            CarlinkManager.getInstance().exitLauncher();
        }
        stopSelf();
        Log.i("ControlInterfaceService", "stopDirectMode--");
    }

    void checkMirroringStatus() {
        Log.i("ControlInterfaceService", "checkMirroringStatus++");

        if (CarlinkManager.getInstance().isCarModeRunning()) {
            // When car mode is not running nothing is sent, so the requester gets no reply.
            Intent statusIntent = new Intent("carlink.intent.action.REQUEST_MIRRORING_STATUS");
            sendBroadcast(statusIntent);
        }
        Log.i("ControlInterfaceService", "checkMirroringStatus--");
    }
}
