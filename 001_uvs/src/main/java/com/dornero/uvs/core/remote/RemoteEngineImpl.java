package com.dornero.uvs.core.remote;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.utils.uvspackage.UvsPackageUtil;

import org.json.JSONObject;

/**
 * Keeps one binding to the remote IEngine service. No callback is registered and no tick is
 * posted, and getProbe and getReporter always return null.
 */
public class EngineWrapper implements RemoteEngineApi
{
  EngineWrapper() {
    // One connection instance is reused, so unbindService gets the same object bindService was
    // given.
    this.connection = new EngineWrapper$1(this);
  }

  boolean rebindWanted;
  boolean bound;
  InputListener dispatcher;
  ChannelProvider stats;
  EngineCallback listener;
  private Context context;
  private int state;
  private Handler handler;
  private ServiceConnection connection;
  IEngine engine;

  @Override
  public InputListener getDispatcher()
  {
    return dispatcher;
  }

  @Override
  public ChannelProvider getStats()
  {
    return stats;
  }

  @Override
  public RenderListener getProbe()
  {
    return null;
  }

  @Override
  public ChannelListener getReporter()
  {
    return null;
  }

  @Override
  public void onJsonMessage(JSONObject jsonToRemote)
  {
    // Incoming JSON is only logged and then dropped.
    Log.e("UVSRemoteEngine.T", "JSON2remote --->  DUMMY ACTION");
  }

  @Override
  public void start(EngineCallback cb)
  {
    listener = cb;



    // Set before binding so that a later disconnect rebinds.
    rebindWanted = true;







    bindRemoteEngine();
  }

  @Override
  public void stop()
  {
    // Unbinding runs first because it needs context, which is cleared below.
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
      // The current state is sent while the binder is still usable. The call is skipped when
      // engine is null after a disconnect.
      if (engine != null)
        engine.setState(state);
      // Because this sits in the same try, a RemoteException from setState skips the unbind and
      // leaves bound true.
      unbindEngine();
    }
    catch (RemoteException localRemoteException)
    {
      Log.getStackTraceString(localRemoteException);
    }

    state = 0;

    Log.i("UVSRemoteEngine.T", "stopNative --");
  }

  final void bindRemoteEngine()
  {
    Log.i("UVSRemoteEngine.T", "try to bind remote engine");

    String sdOptions = IEngine.class.getName();
    Intent intent = new Intent(sdOptions);
    // The target package is the UVS package itself, not the proxy package.
    intent.setPackage(UvsPackageUtil.getInstance().getUvsPackageName());
    intent.putExtra("name", this.context.getPackageName());
    intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

    boolean ret = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);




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
    // bound is set only on connect, so a bind that never connected is not unbound.
    if (bound) {
      this.context.unbindService(this.connection);
    }

    bound = false;
  }
}
