package com.dornero.uvs.core.remote;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.utils.uvspackage.UvsPackageUtil;

import org.json.JSONObject;

/**
 * Binds the engine service in the UVS package. SubRemoteEngineConnection fills the package-private
 * fields.
 */
public class SubRemoteEngine implements RemoteManager.RemoteEngineApi {

    private Context context;

    private int engineHandle;
    /**
     * running, listener, bound and engine are package-private so SubRemoteEngineConnection can
     * read and write them.
     */
    boolean running;
    RemoteManager.EngineCallback listener;
    boolean bound;
    RemoteManager.RenderListener renderListener;
    RemoteManager.ChannelListener channelListener;
    RemoteManager.InputListener inputListener;
    RemoteManager.ChannelProvider channelProvider;

    private Handler handler;
    IEngine engine;
    private ServiceConnection connection;

    @Override
    public void start(RemoteManager.EngineCallback callback) {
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
    public void onJsonReceived(JSONObject json) {
    }

    @Override
    public RemoteManager.InputListener getInputListener() {
        return inputListener;
    }

    @Override
    public RemoteManager.RenderListener getRenderListener() {
        return renderListener;
    }

    @Override
    public RemoteManager.ChannelListener getChannelListener() {
        return channelListener;
    }

    @Override
    public RemoteManager.ChannelProvider getChannelProvider() {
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
        // The package is the UVS package, not the proxy package RemoteEngine3 uses.
        intent.setPackage(UvsPackageUtil.getInstance().getUvsPackageName());
        intent.putExtra("name", context.getPackageName());
        intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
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
        if (bound) {
            context.unbindService(connection);
        }

        bound = false;
    }
}
