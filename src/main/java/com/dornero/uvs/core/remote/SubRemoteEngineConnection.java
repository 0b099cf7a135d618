package com.dornero.uvs.core.remote;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Service callbacks for one SubRemoteEngine, writing its engine and bound fields directly.
 */
class SubRemoteEngineConnection implements ServiceConnection {

    SubRemoteEngineConnection(SubRemoteEngine engine) {
        super();

        this.owner = engine;
    }

    SubRemoteEngine           owner = null;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.i("UVSRemoteEngine.Sub", "EngineWrapper.mServiceConnection .onServiceConnected(" + name + ")");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");

        // engine and bound are set before scheduleCheck so the pending check sees the new binder.
        owner.engine = IEngine.Stub.asInterface(service);
        owner.bound = true;

        owner.scheduleCheck();
        if (owner.listener != null) {
            owner.listener.onReady();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.i("UVSRemoteEngine.Sub", "EngineWrapper.mServiceConnection.onServiceDisconnected(" + name + ")");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.Sub", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        // bound is left true so the owner's stop still unbinds.
        owner.engine = null;

        // Binds again only while the owner is running. After stop, running is false and no rebind
        // happens.
        if (owner.running) {
            Log.e("UVSRemoteEngine.Sub", "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");

            owner.bindRemoteEngine();
        }

        // Listeners hear of the loss after any rebind has been requested.
        if (owner.listener != null) {
            owner.listener.onVisibility(false);
        }
    }
}
