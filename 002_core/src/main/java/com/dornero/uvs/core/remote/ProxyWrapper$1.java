package com.dornero.uvs.core.remote;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.proxy.IEngineProxy;

/**
 * Connection callbacks for ProxyWrapper. They set proxy and bound, register the callback, start
 * the tick and decide whether to rebind.
 */
class ProxyWrapper$1
  implements ServiceConnection
{
  ProxyWrapper wrapper;

  public ProxyWrapper$1(ProxyWrapper paramProxyWrapper)
  {
    this.wrapper = paramProxyWrapper;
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


    // proxy and bound are set before registerCallback, so the wrapper counts as connected even if
    // registration fails.
    this.wrapper.proxy = IEngineProxy.Stub.asInterface(service);
    this.wrapper.bound = true;

    // A registration failure is only printed. The tick and onConnected still follow.
    try {
      this.wrapper.proxy.registerCallback(this.wrapper.callback);
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    // The tick starts only once proxy is assigned.
    this.wrapper.postTick();

    // listener is null after stop(), so a callback arriving late notifies nobody.
    if (this.wrapper.listener != null)
    {
      this.wrapper.listener.onConnected();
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
    // bound is left true, so a later stop() still unbinds. stopNative skips setDisplayId while
    // proxy is null.
    this.wrapper.proxy = null;

    // The rebind is requested before the listener is told of the disconnect.
    if (this.wrapper.rebindWanted) {
      Log.e("UVSRemoteEngine.T_P", "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");
      this.wrapper.bindRemoteProxy();
    }

    if (this.wrapper.listener != null)
    {
      this.wrapper.listener.onDisconnected(false);
    }
  }
}
