/*
 * Connects this app to the remote IEngineProxy service for the RemoteEngineApi interface. start
 * records the EngineCallback, arms rebinding and calls bindRemoteProxy. The ProxyConnection built
 * in the constructor receives the binder callbacks and works on the package-private fields here.
 * stop ends the cycle: it clears queued handler messages, passes the state field to the proxy
 * through setDisplayId, unbinds, and then drops the listener and context.
 */
package com.dornero.uvs.core.remote;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.proxy.IEngineProxyCallback;
import com.dornero.uvs.core.utils.uvspackage.UvsPackageUtil;

import org.json.JSONObject;

public class ProxyWrapper implements RemoteEngineApi
{
  ProxyWrapper(Context context) {
    this.context = context;
    // The handler is built on the main looper, so the delayed messages from postTick are delivered
    // on the main thread.
    this.handler = new Handler(context.getMainLooper());
    this.connection = new ProxyConnection(this);
  }


  /**
   * rebindWanted is true from start until stop; bound is raised by a successful bindService and
   * cleared by unbindProxy.
   */
  boolean rebindWanted;
  boolean bound;
  InputListener dispatcher;
  ChannelProvider stats;
  EngineCallback listener;
  private Context context;
  private int state;
  private Handler handler;
  private ServiceConnection connection;
  IEngineProxy proxy;
  IEngineProxyCallback callback;

  @Override
  public InputListener getDispatcher()
  {
    return this.dispatcher;
  }

  @Override
  public ChannelProvider getStats()
  {
    return this.stats;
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
    Log.e("UVSRemoteEngine.T_P", "JSON2remote --->  DUMMY ACTION");
  }

  // Re-posts message 0 on the handler with a 100 ms delay.
  final void postTick()
  {
    // Removing any pending message 0 first keeps at most one tick queued: calls at 0 ms and 50 ms
    // leave a single message due at 150 ms.
    this.handler.removeMessages(0);
    Message tickMsg = this.handler.obtainMessage(0);
    this.handler.sendMessageDelayed(tickMsg, 100L);
  }

  @Override
  public void start(EngineCallback cb)
  {
    this.listener = cb;



    this.rebindWanted = true;







    bindRemoteProxy();
  }

  @Override
  public void stop()
  {
    // stopNative must run before context is set to null, because unbindProxy calls unbindService
    // on that context.
    stopNative();

    this.listener = null;
    this.context = null;
    this.rebindWanted = false;
  }

  private void stopNative()
  {
    Log.i("UVSRemoteEngine.T_P", "stopNative ++");

    // Passing null removes every queued message and runnable, including the tick, so none fires
    // after stop.
    this.handler.removeCallbacksAndMessages(null);

    try
    {
      if (this.proxy != null)
        this.proxy.setDisplayId(this.state);
      // The unbind below runs even when setDisplayId throws a RemoteException.
    }
    catch (RemoteException e)
    {
      Log.e("UVSRemoteEngine.T_P", Log.getStackTraceString(e));
    }
    unbindProxy();

    this.state = 0;

    Log.i("UVSRemoteEngine.T_P", "stopNative --");
  }

  final void bindRemoteProxy()
  {
    Log.i("UVSRemoteEngine.T_P", "try to bind remote proxy");

    Intent intent = new Intent(IEngineProxy.class.getName());
    intent.setPackage(UvsPackageUtil.getProxyPackageName());
    intent.putExtra("name", this.context.getPackageName());
    intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

    boolean ret = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    // OR-ing keeps bound true if an earlier bind succeeded, so a failed rebind does not hide a
    // live binding from unbindProxy.
    this.bound |= ret;




    if (!ret) {
      Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.T_P", "cannot bind remote proxy : " + IEngineProxy.class.getName());
      Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.T_P", "------------------------------------------------------------------------");
    }
  }

  private void unbindProxy()
  {
    // bound is also set when bindService succeeds, so a bind that never connected is still unbound.
    if (this.bound) {
      this.context.unbindService(this.connection);
    }

    this.bound = false;
  }
}
