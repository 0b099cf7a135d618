/*
 * Picks one RemoteEngine implementation and forwards every call to it, and also serves as a static
 * singleton. start chooses the engine from UvsPackageUtil's support and proxy checks, records
 * whether it runs remotely, and starts it with the listener. stop stops the engine and swaps in a
 * DummyEngineImpl, so delegating calls made after stop still reach an engine. The nested
 * interfaces define the listener and engine contracts the implementations use.
 */
package com.dornero.uvs.core.remote;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dornero.uvs.core.jar.channel.Channel;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import org.json.JSONObject;

public class RemoteEngineManager {
    
    private static RemoteEngineManager instance;
    /**
     * True only while RemoteEngineImpl is in use; stop resets it.
     */
    private boolean remote = false;
    private Context context;

    public RemoteEngineManager(EngineListener listener){
        // Each construction overwrites the singleton, so getInstance returns the latest manager,
        // or null before any exists.
        instance = this;
    }
    
    public static RemoteEngineManager getInstance(){
        return instance;
        
    }
    public boolean isRemote(){
        return remote;
    }

    
    /**
     * Supported with proxy: BoundRemoteEngine, remote false. Supported without proxy:
     * RemoteEngineImpl, remote true. Otherwise DummyEngineImpl. Until this runs, engine is null
     * and every delegating method throws NullPointerException.
     */
    public void start(Context context, EngineListener listener){
        this.context = context;
        
        if(UvsPackageUtil.getInstance().isUvsSupported()){
            if(UvsPackageUtil.getInstance().needsUvsProxy()){
                engine = new BoundRemoteEngine(context);
                remote = false;
            }else{
                engine = new RemoteEngineImpl(context);
                remote = true;
            }
        }else{
            Log.i("UVSRemoteEngine" , "start : DummyEngineImpl");
            
            engine = new DummyEngineImpl(context);
            remote = false;
        }
        // The listener goes to the chosen engine, not to this manager.
        engine.start20(listener);
        
        
    }
    
    public void stop(){
        engine.stop();
        // The replacement uses the context from the last start.
        engine = new DummyEngineImpl(context);
        
        remote = false;
    }
    
    public void sendJson(JSONObject json){
        engine.sendJson(json);
    }
    
    public InputListener getInputListener(){
        return engine.getInputListener();
    }
    
    public SurfaceCallback getSurfaceCallback(){
        return engine.getSurfaceCallback();
    }
    public Controls getControls(){
        return engine.getControls();
    }
    public ChannelProvider getChannelProvider(){
        return engine.getChannelProvider();
    }
    
    
    RemoteEngine engine=null;
    
    /**
     * BoundRemoteEngine calls onReady when the service connects and onVisibility(false) when it
     * disconnects.
     */
    public interface EngineListener {
        void onSize(int w, int h);
        void onVisibility(boolean visible);
        void onMessage(String message);
        void onReady();
    }

    public interface StringListener {
        void onString(String message);
    }

    public interface KeyValueListener {
        void onPair(String key, String value);
    }

    public interface Controls {
        void open();
        void release();
        void setLevel(int level);
    }
    
    public interface SurfaceCallback {

        void onRegion(final int width, final int height, final int density);

        void onRect(final int left, final int top, final int right, final int bottom);

        void onEnabled(final boolean enabled);
    }
    
    public interface InputListener {
        void onKey(final KeyEvent keyEvent);

        void onMotion(final MotionEvent motionEvent);
    }

    public interface ChannelProvider{
        Channel getChannel();
    }

    public interface RemoteStateListener {

    }

    public interface RemoteStatusCallback {

    }

    public interface RemoteEventCallback {

    }
    /**
     * BoundRemoteEngine returns null from getSurfaceCallback and getControls.
     */
    public interface RemoteEngine {
        void stop();
        void start20(EngineListener engineListener);
        void sendJson(JSONObject json);
        SurfaceCallback getSurfaceCallback();
        InputListener getInputListener();
        Controls getControls();
		ChannelProvider getChannelProvider();
    }
}
