/*
 * Binds this app to the IEngineProxy service in the proxy package and exposes it as a
 * RemoteEngineManager.RemoteEngine, with SubProxyConnection handling connect and disconnect.
 * start20 stores the listener, sets rebindWanted and requests the bind. stop clears the handler
 * queue, unbinds, and drops the listener, context and rebindWanted. It tracks an accepted but
 * unconnected bind separately in bindRequested, and it makes no remote call on stop.
 */
package com.dornero.uvs.core.remote;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.proxy.IEngineProxyCallback;
import com.dornero.uvs.core.remote.RemoteEngineManager.ChannelProvider;
import com.dornero.uvs.core.remote.RemoteEngineManager.Controls;
import com.dornero.uvs.core.remote.RemoteEngineManager.EngineListener;
import com.dornero.uvs.core.remote.RemoteEngineManager.InputListener;
import com.dornero.uvs.core.remote.RemoteEngineManager.SurfaceCallback;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import org.json.JSONObject;

public class SubProxyWrapper implements RemoteEngineManager.RemoteEngine
{
  SubProxyWrapper(Context context) {
    this.context = context;
    this.handler = new Handler(context.getMainLooper());
    connection = new SubProxyConnection(this);
  }


  boolean rebindWanted;
  boolean bound;
  /**
   * Set when bindService accepts a request, before any connection callback has arrived.
   */
  private boolean bindRequested;
  InputListener inputListener;
  ChannelProvider channelProvider;
  /**
   * Returned as they are by getSurfaceCallback and getControls, so these stay null unless set from
   * within this package.
   */
  SurfaceCallback renderListener;
  Controls channelListener;
  EngineListener listener;
  private Context context;
  private int state;
  private Handler handler;
  private ServiceConnection connection;
  IEngineProxy proxy;
  IEngineProxyCallback callback;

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
    return renderListener;
  }

  @Override
  public Controls getControls()
  {
    return channelListener;
  }

  /**
   * JSON messages are dropped with no logging and no remote call.
   */
  @Override
  public void sendJson(JSONObject jsonToRemote)
  {}

  // Re-posts message 0 on the handler with a 100 ms delay.
  final void postTick()
  {
    // Removing the pending message 0 first keeps at most one tick queued: calls at 0 ms and 50 ms
    // leave one message due at 150 ms.
    handler.removeMessages(0);
    Message tickMsg = handler.obtainMessage(0);
    handler.sendMessageDelayed(tickMsg, 100L);
  }

  @Override
  public void start20(EngineListener cb)
  {
    listener = cb;



    rebindWanted = true;







    bindRemoteProxy();
  }

  @Override
  public void stop()
  {
    // stopNative runs while context is still set, because unbindProxy needs it for unbindService.
    stopNative();

    listener = null;
    context = null;
    rebindWanted = false;
  }

  private void stopNative()
  {
    Log.i("UVSRemoteEngine.Sub.Proxy", "stopNative ++");

    // Null drops every queued message and runnable, so no tick posted by postTick fires after
    // stop.
    handler.removeCallbacksAndMessages(null);


    unbindProxy();




    state = 0;

    Log.i("UVSRemoteEngine.Sub.Proxy", "stopNative --");
  }

  final void bindRemoteProxy()
  {
    Log.i("UVSRemoteEngine.Sub.Proxy", "try to bind remote proxy");


    Intent intent = new Intent(IEngineProxy.class.getName());
    // The target package comes from getProxyPackage; the extras tell the service which app is
    // binding and which UVS package is in use.
    intent.setPackage(UvsPackageUtil.getProxyPackage());
    intent.putExtra("name", this.context.getPackageName());
    intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

    boolean ret = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    if (ret) {
      bindRequested = true;
    }




    if (!ret) {
      Log.e("UVSRemoteEngine.Sub.Proxy", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.Sub.Proxy", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.Sub.Proxy", "cannot bind remote proxy : " + IEngineProxy.class.getName());
      Log.e("UVSRemoteEngine.Sub.Proxy", "------------------------------------------------------------------------");
      Log.e("UVSRemoteEngine.Sub.Proxy", "------------------------------------------------------------------------");
    }
  }

  private void unbindProxy()
  {
    // bound becomes true only in onServiceConnected, so a bind that bindService accepted but that
    // has not connected yet is tracked by bindRequested. Both flags are cleared either way.
    if (bound || bindRequested) {
      this.context.unbindService(this.connection);
    }

    bound = false;
    bindRequested = false;
  }
}
