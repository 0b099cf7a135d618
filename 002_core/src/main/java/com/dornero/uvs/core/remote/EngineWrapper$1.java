package com.dornero.uvs.core.remote;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Connection callbacks for EngineWrapper. They set engine and bound and decide whether to rebind.
 */
class EngineWrapper$1
  implements ServiceConnection
{
  EngineWrapper wrapper;

  public EngineWrapper$1(EngineWrapper paramEngineWrapper)
  {
    this.wrapper = paramEngineWrapper;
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

    // Unlike the proxy connections, no callback is registered and no tick is started here.
    this.wrapper.engine = IEngine.Stub.asInterface(service);
    this.wrapper.bound = true;

    // listener is null after stop(), so a callback arriving late notifies nobody.
    if (this.wrapper.listener != null)
    {
      this.wrapper.listener.onConnected();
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
    // With engine null, a later stopNative skips setState but still unbinds, because bound stays
    // true.
    this.wrapper.engine = null;

    // rebindWanted is true only between start() and stop().
    if (this.wrapper.rebindWanted) {
      Log.e("UVSRemoteEngine.T", "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");
      this.wrapper.bindRemoteEngine();
    }

    if (this.wrapper.listener != null)
    {
      this.wrapper.listener.onDisconnected(false);
    }
  }
}
