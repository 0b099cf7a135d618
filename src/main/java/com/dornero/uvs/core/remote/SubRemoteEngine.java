package com.dornero.uvs.core.remote;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import org.json.JSONObject;

/**
 * Binds the engine service in the UVS package. SubRemoteEngineConnection fills the package-private
 * fields.
 */
public class SubRemoteEngine implements RemoteEngineManager.RemoteEngine {

    private Context context;

    SubRemoteEngine(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.connection = new SubRemoteEngineConnection(this);
    }

    private int engineHandle;
    /**
     * running, listener, bound and engine are package-private so SubRemoteEngineConnection can
     * read and write them.
     */
    boolean running;
    RemoteEngineManager.EngineListener listener;
    boolean bound;
    RemoteEngineManager.SurfaceCallback renderListener;
    RemoteEngineManager.Controls channelListener;
    RemoteEngineManager.InputListener inputListener;
    RemoteEngineManager.ChannelProvider channelProvider;

    private Handler handler;
    IEngine engine;
    private ServiceConnection connection;
    private boolean bindRequested;

    @Override
    public void start20(RemoteEngineManager.EngineListener callback) {
        listener = callback;
        running = true;
        bindRemoteEngine();
    }

    /**
     * stopNative must run before context is cleared, because unbinding uses context.
     */
    @Override
    public void stop() {
        stopNative();
        listener = null;
        context = null;
        running = false;

    }

    private void stopNative() {
        Log.i("UVSRemoteEngine.Sub", "stopNative ++");
        // Drops pending checks before unbinding so none runs after stop.
        handler.removeCallbacksAndMessages(null);

        unbindRemoteEngine();
        engineHandle = 0;
        Log.i("UVSRemoteEngine.Sub", "stopNative --");
    }

    @Override
    public void sendJson(JSONObject json) {
    }

    @Override
    public RemoteEngineManager.InputListener getInputListener() {
        return inputListener;
    }

    @Override
    public RemoteEngineManager.SurfaceCallback getSurfaceCallback() {
        return renderListener;
    }

    @Override
    public RemoteEngineManager.Controls getControls() {
        return channelListener;
    }

    @Override
    public RemoteEngineManager.ChannelProvider getChannelProvider() {
        return channelProvider;
    }


    /**
     * Removing first means repeated calls leave one pending check, 100 ms after the latest call.
     */
    final void scheduleCheck() {
        handler.removeMessages(MSG_PROXY_CHECK);
        Message msg = handler.obtainMessage(MSG_PROXY_CHECK);
        handler.sendMessageDelayed(msg, 100);
    }

    private static final int MSG_PROXY_CHECK = 0;

    final void bindRemoteEngine() {
        Log.i("UVSRemoteEngine.Sub", "try to bind remote engine");

        Intent intent = new Intent(IEngine.class.getName());
        // The package is the UVS package, not the proxy package BoundRemoteEngine uses.
        intent.setPackage(UvsPackageUtil.getInstance().getUvsPackageName());
        intent.putExtra("name", context.getPackageName());
        intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

        bindRequested = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bindRequested) {
            Log.e("UVSRemoteEngine.Sub", "------------------------------------------------------------------------");
            Log.e("UVSRemoteEngine.Sub", "------------------------------------------------------------------------");
            Log.e("UVSRemoteEngine.Sub", "cannot bind remote engine : " + IEngineProxy.class.getName());
            Log.e("UVSRemoteEngine.Sub", "------------------------------------------------------------------------");
            Log.e("UVSRemoteEngine.Sub", "------------------------------------------------------------------------");
        }
    }

    private void unbindRemoteEngine() {

        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the guard.
        if (bound || bindRequested) {
            context.unbindService(connection);
        }

        bound = false;
        bindRequested = false;
    }
}
