package com.dornero.uvs.core.remote;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * The engine RemoteEngineManager holds when no UVS package supports this device, and after stop():
 * it binds nothing, drops JSON and offers no input listener, surface callback, controls or channels.
 */
public class DummyEngineImpl implements RemoteEngineManager.RemoteEngine {

    DummyEngineImpl(Context context) {
    }

    @Override
    public void start20(RemoteEngineManager.EngineListener engineListener) {
        Log.i("UVSRemoteEngine", "DummyEngineImpl : no remote engine");
    }

    @Override
    public void stop() {
    }

    @Override
    public void sendJson(JSONObject json) {
    }

    @Override
    public RemoteEngineManager.SurfaceCallback getSurfaceCallback() {
        return null;
    }

    @Override
    public RemoteEngineManager.InputListener getInputListener() {
        return null;
    }

    @Override
    public RemoteEngineManager.Controls getControls() {
        return null;
    }

    @Override
    public RemoteEngineManager.ChannelProvider getChannelProvider() {
        return null;
    }
}
