/*
 * Receives the binder callbacks for a SubProxyWrapper binding to the IEngineProxy service and
 * updates that wrapper's package-private fields directly. On connect it stores the proxy, marks
 * the wrapper bound, registers the wrapper's callback, and only then starts the tick and calls
 * onReady. On disconnect it clears the proxy, rebinds while rebindWanted is set, and reports
 * onVisibility(false).
 */
package com.dornero.uvs.core.remote;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;

class SubProxyConnection
  implements ServiceConnection
{
  SubProxyWrapper wrapper;

  public SubProxyConnection(SubProxyWrapper wrapper)
  {
    this.wrapper = wrapper;
  }


  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.i("UVSRemoteEngine.Sub.Proxy", "EngineWrapper.mServiceConnection .onServiceConnected(" + name + ")");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");


    // proxy must be stored before registerCallback, which is invoked through it.
    this.wrapper.proxy = IEngineProxy.Stub.asInterface(service);
    // bound is raised before registration, so if registration fails and returns early, stop still
    // unbinds this connection.
    this.wrapper.bound = true;

    // A registration failure is printed, and the tick and onReady below are skipped.
    try {
      this.wrapper.proxy.registerCallback(this.wrapper.callback);
    } catch (RemoteException e) {
      e.printStackTrace();
      return;
    }

    // The tick starts only after a successful registration; postTick replaces any tick still
    // queued from an earlier connection.
    this.wrapper.postTick();

    if (this.wrapper.listener != null)
    {
      this.wrapper.listener.onReady();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.i("UVSRemoteEngine.Sub.Proxy", "EngineWrapper.mServiceConnection.onServiceDisconnected(" + name + ")");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    Log.e("UVSRemoteEngine.Sub.Proxy", "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
    // Cleared first so the wrapper holds no stale interface while a rebind is pending; bound stays
    // set, so stop still unbinds.
    this.wrapper.proxy = null;

    if (this.wrapper.rebindWanted) {
      Log.e("UVSRemoteEngine.Sub.Proxy", "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");
      // Rebinding with this same connection means its next onServiceConnected registers the
      // callback again and restarts the tick.
      this.wrapper.bindRemoteProxy();
    }

    if (this.wrapper.listener != null)
    {
      this.wrapper.listener.onVisibility(false);
    }
  }
}
