/*
 * Binds to an external proxy service and reports its arrival and loss to an EngineListener.
 * start20 stores the listener, sets started and calls bindProxy; the bind result arrives later in
 * ProxyConnection, which holds a back-reference, stores the IEngineProxy, registers proxyCallback,
 * queues a delayed main-looper message and calls onReady. On disconnect it clears proxy, rebinds
 * while started is still true and reports onVisibility(false). stop must come last: it drops
 * queued messages, calls setDisplayId on the proxy, unbinds, then clears the listener and context.
 * sendJson only logs, and the remaining getters return null or the package-visible fields as they
 * stand.
 */
package com.dornero.uvs.core.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.proxy.IEngineProxyCallback;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import org.json.JSONObject;

public class BoundRemoteEngine implements RemoteEngineManager.RemoteEngine {
    
    /* package */ RemoteEngineManager.EngineListener engineListener;
    /**
     * Passed to setDisplayId during stop and reset to 0 afterwards.
     */
    private int sessionId;
    /**
     * stop nulls this only after unbindProxy has used it, so bindProxy and unbindProxy need it
     * set.
     */
    private Context context;
    /**
     * Guards unbindService, which throws IllegalArgumentException for a connection that was never
     * bound.
     */
    boolean bound;
    /**
     * Set by start20 and cleared by stop; onServiceDisconnected rebinds only while it is true.
     */
    boolean started;

    /**
     * Set on connect and nulled on disconnect, so stopNative checks it before use.
     */
    IEngineProxy proxy;
    IEngineProxyCallback proxyCallback;
    
    private ServiceConnection serviceConnection;
    
    /**
     * Bound to the main looper, so queued messages are delivered on the main thread.
     */
    private Handler handler;

    BoundRemoteEngine(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.serviceConnection = new ProxyConnection(this);
    }
    
    /**
     * Removing any pending message first keeps at most one queued, so calls at 0 ms and 50 ms give
     * a single delivery at 150 ms.
     */
    final void scheduleCheck(){
        handler.removeMessages(0);
        Message msg = handler.obtainMessage(0);
        handler.sendMessageDelayed(msg, 100);
    }

    @Override
    public void start20(RemoteEngineManager.EngineListener engineListener) {
        this.engineListener = engineListener;
        // Set before binding so that a later disconnect knows to rebind.
        started = true;
        bindProxy();
    }
    
    @Override
    public void stop() {
        // Runs before context is nulled, because unbindProxy needs the context.
        stopNative();
        engineListener = null;
        context = null;
        started = false;
    }

    private void stopNative() {
        Log.i("UVSRemoteEngine.T_P", "stopNative ++");
        
        // Drops every queued message so none is delivered after stop.
        handler.removeCallbacksAndMessages(null);
        
        try {
            if(proxy != null){
                proxy.setDisplayId(sessionId);
            }
        } catch (RemoteException e) {
            Log.e("UVSRemoteEngine.T_P", Log.getStackTraceString(e));
        }
        // Runs whether or not setDisplayId throws.
        unbindProxy();
        sessionId = 0;
        
        Log.i("UVSRemoteEngine.T_P", "stopNative --");
        
    }
    @Override
    public void sendJson(JSONObject json) {
    	// The JSON is not forwarded anywhere; the call only logs.
    	Log.e("UVSRemoteEngine.T_P", "JSON2remote --->  DUMMY ACTION");
    }
    
    @Override
    public RemoteEngineManager.InputListener getInputListener() {
        
        // Nothing in this class assigns the field, so this returns whatever package code stored,
        // or null.
        return inputListener;
    }
    @Override
    public RemoteEngineManager.ChannelProvider getChannelProvider() {
        return channelProvider;
    }

    RemoteEngineManager.InputListener inputListener;
    RemoteEngineManager.ChannelProvider channelProvider;
    
    private void bindProxy(){
        Log.i("UVSRemoteEngine.T_P", "try to bind remote proxy");
        // The action is the interface's fully qualified name, and setPackage limits matching to
        // the proxy package.
        Intent it = new Intent();
        it.setAction(IEngineProxy.class.getName());
        
        it.setPackage(UvsPackageUtil.getProxyPackage());
        // Extras tell the service this app's package name and the package name from
        // UvsPackageUtil.
        it.putExtra("name", context.getPackageName());
        it.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());
        
        // BIND_AUTO_CREATE starts the service if needed; on false, bound stays false and nothing
        // here retries.
        boolean bindOK = context.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        if(!bindOK){
            Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
            Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
            Log.e("UVSRemoteEngine.T_P", "cannot bind remote proxy : " + IEngineProxy.class.getName() );
            Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
            Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
            
        } else {
            bound = true;
        }
    }
    
    private void unbindProxy(){
        if(bound){
            context.unbindService(serviceConnection);
        }
        // Cleared even when not bound, so a second call does nothing.
        bound = false;
    }

    @Override
    public RemoteEngineManager.SurfaceCallback getSurfaceCallback() {
        // Callers going through RemoteEngineManager receive null for this engine.
        return null;
    }

    @Override
    public RemoteEngineManager.Controls getControls() {
        return null;
    }

    /**
     * Connection callbacks for BoundRemoteEngine. They set proxy and bound, register the callback, start
     * the tick and decide whether to rebind.
     */
    static class ProxyConnection
      implements ServiceConnection
    {
      BoundRemoteEngine wrapper;

      public ProxyConnection(BoundRemoteEngine wrapper)
      {
        this.wrapper = wrapper;
      }


      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.i("UVSRemoteEngine.T_P", "EngineWrapper.mServiceConnection .onServiceConnected(" + name + ")");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");


        // asInterface returns the local object in the same process, otherwise a binder proxy.
        this.wrapper.proxy = IEngineProxy.Stub.asInterface(service);
        this.wrapper.bound = true;

        // A registration failure is printed, and the tick and onReady below are skipped.
        try {
          this.wrapper.proxy.registerCallback(this.wrapper.proxyCallback);
        } catch (RemoteException e) {
          e.printStackTrace();
          return;
        }

        // Queued only once registration has succeeded.
        this.wrapper.scheduleCheck();

        if (this.wrapper.engineListener != null)
        {
          this.wrapper.engineListener.onReady();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.i("UVSRemoteEngine.T_P", "EngineWrapper.mServiceConnection.onServiceDisconnected(" + name + ")");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        Log.e("UVSRemoteEngine.T_P", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
        // Nulling it makes stopNative skip setDisplayId while no service is connected.
        this.wrapper.proxy = null;

        if (this.wrapper.started) {
          Log.e("UVSRemoteEngine.T_P", "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");
          // bindService is called again with the same connection object.
          this.wrapper.bindProxy();
        }

        if (this.wrapper.engineListener != null)
        {
          this.wrapper.engineListener.onVisibility(false);
        }
      }
    }
}
