/*
 * Binds this app to the IEngine service hosted in the UVS package and follows that binding through
 * EngineConnection. start20 stores the EngineListener, sets rebindWanted and requests the bind.
 * When the service connects, EngineConnection stores the IEngine interface in engine and calls
 * onReady; when it disconnects, it clears engine, rebinds while rebindWanted is set and reports
 * onVisibility(false). stop sends the current state through setState, unbinds, and clears the
 * listener, context and rebindWanted, so later callbacks neither rebind nor notify.
 */
package com.dornero.uvs.core.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.remote.RemoteEngineManager.ChannelProvider;
import com.dornero.uvs.core.remote.RemoteEngineManager.Controls;
import com.dornero.uvs.core.remote.RemoteEngineManager.EngineListener;
import com.dornero.uvs.core.remote.RemoteEngineManager.InputListener;
import com.dornero.uvs.core.remote.RemoteEngineManager.SurfaceCallback;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import org.json.JSONObject;

/**
 * Keeps one binding to the remote IEngine service. No callback is registered and no tick is
 * posted, and getSurfaceCallback and getControls always return null.
 */
public class EngineWrapper implements RemoteEngineManager.RemoteEngine
{
  EngineWrapper(Context context) {
    this.context = context;
    this.handler = new Handler(context.getMainLooper());
    this.connection = new EngineConnection(this);
  }

  /**
   * rebindWanted is true from start20 until stop and gates the rebind in onServiceDisconnected;
   * bound is raised by a successful bindService or by onServiceConnected and cleared only by
   * unbindEngine.
   */
  boolean rebindWanted;
  boolean bound;
  InputListener inputListener;
  ChannelProvider channelProvider;
  EngineListener listener;
  private Context context;
  private int state;
  private Handler handler;
  private ServiceConnection connection;
  /**
   * Null until onServiceConnected and again after onServiceDisconnected, so each remote call has
   * to check it first, as stopNative does.
   */
  IEngine engine;

  @Override
  public InputListener getInputListener()
  {
    return inputListener;
  }

  @Override
  public ChannelProvider getChannelProvider()
  {
    return channelProvider;
  }

  @Override
  public SurfaceCallback getSurfaceCallback()
  {
    return null;
  }

  @Override
  public Controls getControls()
  {
    return null;
  }

  @Override
  public void sendJson(JSONObject jsonToRemote)
  {
    Log.e("UVSRemoteEngine.T", "JSON2remote --->  DUMMY ACTION");
  }

  @Override
  public void start20(EngineListener cb)
  {
    listener = cb;



    rebindWanted = true;







    bindRemoteEngine();
  }

  @Override
  public void stop()
  {
    // stopNative must run before context is set to null, since unbindEngine calls unbindService on
    // it.
    stopNative();

    listener = null;
    context = null;
    rebindWanted = false;
  }

  private void stopNative()
  {
    Log.i("UVSRemoteEngine.T", "stopNative ++");

    handler.removeCallbacksAndMessages(null);

    try
    {
      // The guard skips the remote call when the service never connected or has already
      // disconnected.
      if (engine != null)
        engine.setState(state);
    }
    catch (RemoteException e)
    {
      Log.e("UVSRemoteEngine.T", Log.getStackTraceString(e));
    }
    // This sits outside the try, so a RemoteException from setState does not skip the unbind.
    unbindEngine();

    state = 0;

    Log.i("UVSRemoteEngine.T", "stopNative --");
  }

  final void bindRemoteEngine()
  {
    Log.i("UVSRemoteEngine.T", "try to bind remote engine");

    Intent intent = new Intent(IEngine.class.getName());
    // Here the target is the UVS package itself; the extras tell the service which app is binding
    // and which UVS package it expects.
    intent.setPackage(UvsPackageUtil.getInstance().getUvsPackageName());
    intent.putExtra("name", this.context.getPackageName());
    intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

    boolean ret = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    // bound is only raised here, never lowered, so a failed rebind keeps an earlier successful
    // binding visible to unbindEngine.
    if (ret) {
      bound = true;
    }




    if (!ret) {
      Log.e("UVSRemoteEngine.T", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.T", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.T", "cannot bind remote engine : " + IEngine.class.getName());
      Log.e("UVSRemoteEngine.T", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.T", "------------------------------------------------------------------------");
    }
  }

  private void unbindEngine()
  {
    // bound is set once bindService succeeds, so a bind that has not connected yet is unbound too.
    if (bound) {
      this.context.unbindService(this.connection);
    }

    bound = false;
  }

  /**
   * Being static, it reaches the wrapper only through the explicit reference and writes its
   * package-private engine and bound fields directly.
   */
  static class EngineConnection
    implements ServiceConnection
  {
    EngineWrapper wrapper;

    public EngineConnection(EngineWrapper wrapper)
    {
      this.wrapper = wrapper;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.i("UVSRemoteEngine.T", "EngineWrapper.mServiceConnection .onServiceConnected(" + name + ")");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");

      // asInterface returns a proxy for the other process, or the local object when the service
      // runs in this one.
      this.wrapper.engine = IEngine.Stub.asInterface(service);
      this.wrapper.bound = true;

      // After stop the listener is null, so the connection is recorded without a notification.
      if (this.wrapper.listener != null)
      {
        this.wrapper.listener.onReady();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.i("UVSRemoteEngine.T", "EngineWrapper.mServiceConnection.onServiceDisconnected(" + name + ")");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      Log.e("UVSRemoteEngine.T", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
      // engine is cleared first so no remote call goes to the dead binder while a rebind is
      // pending.
      this.wrapper.engine = null;

      // The rebind reuses this same connection object, so the next onServiceConnected lands here
      // again and calls onReady.
      if (this.wrapper.rebindWanted) {
        Log.e("UVSRemoteEngine.T", "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");
        this.wrapper.bindRemoteEngine();
      }

      if (this.wrapper.listener != null)
      {
        this.wrapper.listener.onVisibility(false);
      }
    }
  }
}
