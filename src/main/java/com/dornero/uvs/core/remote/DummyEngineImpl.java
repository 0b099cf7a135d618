package com.dornero.uvs.core.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dornero.uvs.core.jar.channel.Channel;
import com.dornero.uvs.core.mediashare.BufferProvider;

import org.json.JSONObject;

/**
 * The engine RemoteEngineManager holds when no UVS package supports this device, and after stop():
 * it binds nothing, drops JSON and offers no input listener, surface callback or controls. Its channel
 * carries no streams, as there is no remote engine: registering and unregistering keep nothing.
 * Started, it reports a size of 0 x 0 once, as a remote engine reports its frame size, so the engine
 * takes the display's own size (SystemFactory.getCompatibleSize).
 */
public class DummyEngineImpl implements RemoteEngineManager.RemoteEngine, RemoteEngineManager.ChannelProvider, Channel {

    private final Handler handler = new Handler(Looper.getMainLooper());

    DummyEngineImpl(Context context) {
    }

    @Override
    public void start20(RemoteEngineManager.EngineListener engineListener) {
        Log.i("UVSRemoteEngine", "DummyEngineImpl : no remote engine");
        handler.post(new Runnable() {
            @Override
            public void run() {
                engineListener.onSize(0, 0);
            }
        });
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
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
        return this;
    }

    @Override
    public Channel getChannel() {
        return this;
    }

    @Override
    public void register(int streamId, BufferProvider provider) {
    }

    @Override
    public void unregister(int streamId, BufferProvider provider) {
    }
}
