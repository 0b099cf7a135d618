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
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.jar.channel.AvChannel;
import com.dornero.uvs.core.jar.channel.Channel;
import com.dornero.uvs.core.jar.channel.Channel2;
import com.dornero.uvs.core.jar.channel.EntryChannel;
import com.dornero.uvs.core.jar.channel.EntryChannelInfoExchanger;
import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.proxy.IEngineProxyCallback;
import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.utils.network.StreamUtils;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Keeps the proxy service bound and polls it until it reports running, then opens the entry
 * channel and forwards input, render and channel calls to it. After stop, context, the exchanger
 * and (if a proxy was bound) the entry channel are null, and start and startNativeInternal need
 * them.
 */
public class RemoteEngineImpl implements
    EntryChannelInfoExchanger.ChannelInfoListener,
    AvChannel.AvChannelListener,
    EntryChannel.ChannelRequest,
    EntryChannel.EntryListener,
    RemoteEngineManager.RemoteEngine
{

	// ServiceProxy
	private IEngineProxy engineProxy = null;
	private boolean bound = false;
	private Context context;
	private String nativeKey;
	private String nativeParam;
	private int engineHandle;

    /**
     * Every use after stopNative is null-checked except sendJson, onIntText and
     * startNativeInternal.
     */
    private EntryChannel channel = new EntryChannel(this, this, "Local");
    private AvChannel avChannel;
    
    private EntryChannelInfoExchanger entryExchanger = null;

    private RemoteEngineManager.EngineListener listener = null;
    private RemoteEngineManager.StringListener dumpListener = null;
    private RemoteEngineManager.KeyValueListener topAppListener = null;

	public RemoteEngineImpl(Context context) {
		this.context = context;
		nativeKey = UVSNatives.getRemoteSoPath(context);
		nativeParam = UVSNatives.getRemoteAudioSoPath(context);

        entryExchanger = new EntryChannelInfoExchanger(context, this);
	}

    private boolean running = false;

	/**
	 * Handler(Callback) takes the Looper of the constructing thread, so checks scheduled from
	 * binder callbacks still run on that thread.
	 */
	private Handler handler = new Handler(new MessageHandler());
	private static final int MSG_PROXY_CHECK = 0;

	private class MessageHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_PROXY_CHECK:
				startEngine();
				break;

			}
			return true;
		}
	}

	/**
	 * Removing first means repeated calls leave one pending check, 100 ms after the latest call.
	 */
	private void scheduleCheck() {
		handler.removeMessages(MSG_PROXY_CHECK);
		Message msg = handler.obtainMessage(MSG_PROXY_CHECK);
		handler.sendMessageDelayed(msg, 100);
	}

	@Override
	public void start20(RemoteEngineManager.EngineListener listener) {
		// running must be set before binding so a disconnect during startup triggers a rebind.
		this.listener = listener;
		running = true;
        bindRemoteProxy();
        entryExchanger.register();
	}

	/**
	 * Order matters: the entry channel is closed while the proxy is still bound, and context is
	 * cleared only after stopNative has used it to unbind.
	 */
	@Override
	public void stop() {

        if (avChannel != null) {
            avChannel.disconnect();
            avChannel = null;
        }

        if (entryExchanger != null) {
            entryExchanger.unregister();
            entryExchanger = null;
        }

		stopNative();
		listener = null;
		context = null;
		running = false;
	}

	/**
	 * Retries until the proxy reports running: no proxy leads to a bind, not running leads to a
	 * new check in 100 ms, running opens the channel. The result is always true.
	 */
	private boolean startEngine() {
		if (engineProxy == null) {
			Log.i(TAG, "mEngine is null, so try to bind");
			bindRemoteProxy();
		} else {
			try {
				if (engineProxy.isRunning() == false) {
					Log.i(TAG, "***********Proxy is not ready");
					scheduleCheck(); 
				} else {
					
					startNativeInternal();
					
				}
			} catch (RemoteException e) {
				Log.e(TAG, "startNative fails - " + e);
			}
		}

		return true;
	}

	@Override
	public void onInitResponse(Channel2.RemoteChannelInfo ci) {
	}

	@Override
	public void routeMessage(Channel2.RemoteChannelInfo ci) {
	}

	public void onCloseRequested() {
	}

	@Override
	public void onInitRequest(long dateNow, String pkg) {

        Channel2.RemoteChannelInfo local = channel.getRemoteChannelInfo();
        entryExchanger.sendInitResponse(local, dateNow, pkg);
	}
	
	private void stopNative() {
		Log.i(TAG, "stopNative ++");

        // Drops pending checks first so none can reopen the channel during teardown.
        handler.removeCallbacksAndMessages(null);

		try {
			// The entry channel is closed and cleared only while a proxy is bound; otherwise it is
			// left as is.
			if (engineProxy != null) {
                channel.sendFlag(true);
                channel.close();
                channel = null;
				engineProxy.setDisplayId(this.engineHandle);
			}

            
		} catch (RemoteException remoteException) {
			Log.e(TAG, Log.getStackTraceString(remoteException));

		}

		unbindRemoteProxy();
		engineProxy = null;

        // Reset only after the handle has been passed to setDisplayId.
        engineHandle = 0;
		Log.i(TAG, "stopNative --");
	}
	
	@Override
	public void sendJson(JSONObject json) {
        channel.sendStringRequest(json.toString());
	}

    /**
     * Events are dropped without notice while no proxy is bound.
     */
    RemoteEngineManager.InputListener inputListener = new RemoteEngineManager.InputListener() {
        @Override
        public void onMotion(MotionEvent e) {
            try {
                if (engineProxy != null) {
                    engineProxy.injectMotionEvent(e);
                }
            } catch (RemoteException exception) {
                Log.getStackTraceString(exception);
            }
        }

        @Override
        public void onKey(KeyEvent e) {
            try {
                if (engineProxy != null) {
                    engineProxy.injectKeyEvent(e);
                }
            } catch (RemoteException exception) {
                Log.getStackTraceString(exception);
            }
        }
    };

    @Override
    public RemoteEngineManager.InputListener getInputListener() {
        return inputListener;
    }

    /**
     * Calls after teardown are ignored because stopNative nulls channel.
     */
    RemoteEngineManager.SurfaceCallback renderListener = new RemoteEngineManager.SurfaceCallback() {

        @Override
        public void onRegion(int width, int height, int rotate) {
            if (channel != null) {
                channel.sendViewport(width, height, rotate, 0);
            }


        }

        @Override
        public void onRect(int x, int y, int w, int h) {
            if (channel != null) {
                channel.sendViewportExt(x, y, 0, w, h);
            }


        }

        @Override
        public void onEnabled(boolean enabled) {
            if (channel != null) {
                channel.setFlag(enabled);
            }
        }
    };

    @Override
    public RemoteEngineManager.SurfaceCallback getSurfaceCallback() {
        return renderListener;
    }

    RemoteEngineManager.RemoteStateListener audioListener = new RemoteEngineManager.RemoteStateListener() {
    };

    RemoteEngineManager.RemoteStatusCallback errorListener = new RemoteEngineManager.RemoteStatusCallback() {

    };

    RemoteEngineManager.RemoteEventCallback extraListener = new RemoteEngineManager.RemoteEventCallback() {

    };

    RemoteEngineManager.Controls channelListener = new RemoteEngineManager.Controls() {
        @Override
        public void open() {
            if (channel != null) {
                channel.sendStart();
            }
        }

        @Override
        public void release() {
            if (channel != null) {
                channel.sendStop();
            }
        }

        @Override
        public void setLevel(int cmd) {
            if (channel != null) {
                channel.sendCommand(cmd);
            }
        }
    };

    @Override
    public RemoteEngineManager.Controls getControls() {
        return channelListener;
    }


    /**
     * Returns null until onIntText runs and again after stop.
     */
    RemoteEngineManager.ChannelProvider channelProvider = new RemoteEngineManager.ChannelProvider() {

        @Override
        public Channel getChannel() {
            return avChannel;
        }
    };

    @Override
    public RemoteEngineManager.ChannelProvider getChannelProvider() {
        return channelProvider;
    }

	private void bindRemoteProxy() {
		Log.i(TAG, "try to bind remote proxy");

		// The action is the interface name; setPackage makes the intent explicit, which
		// bindService requires from Android 5.0.
		Intent intent = new Intent(IEngineProxy.class.getName());

		intent.setPackage(UvsPackageUtil.getProxyPackage());
		intent.putExtra("name", context.getPackageName());
		intent.putExtra("package", UvsPackageUtil.getInstance().getUvsPackageName());

		// A failed bind is only logged and not retried, and bound stays false, so
		// unbindRemoteProxy then skips unbindService.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "------------------------------------------------------------------------");
			Log.e(TAG, "------------------------------------------------------------------------");
			Log.e(TAG, "cannot bind remote proxy : " + IEngineProxy.class.getName());
			Log.e(TAG, "------------------------------------------------------------------------");
			Log.e(TAG, "------------------------------------------------------------------------");
		} else {
			bound = true;
		}
	}

	/**
	 * unbindService throws IllegalArgumentException for a connection that is not bound, hence the
	 * guard.
	 */
	private void unbindRemoteProxy() {

        if (bound) {
            context.unbindService(serviceConnection);
        }

		bound = false;
	}

    /**
     * The channel is opened before the query. The returned handle is kept for stopNative.
     */
    private void startNativeInternal() {
        Log.i(TAG, "startNativeInternal : " + nativeKey);

        try {

            if (engineProxy != null) {
                channel.open();
                String packageKey = RemoteTicket.OldTicket.ticketFor(context.getPackageName());
                engineHandle = engineProxy.query(packageKey, nativeKey);

            } else {
                Log.e(TAG, "************* Engine is null");
            }
        } catch (RemoteException e) {
            Log.getStackTraceString(e);
        }
    }

    @Override
    public void onText(String dump) {
        if (dumpListener != null) {
            dumpListener.onString(dump);
        } else {
            Log.e(TAG, "No DumpListener");
        }
    }

    @Override
    public void onPair(String root, String file) {
        if (topAppListener != null) {
            topAppListener.onPair(root, file);
        } else {
            Log.e(TAG, "no mTopAppListener");
        }
    }

    /**
     * The listener hears of the connection before nativeParam is sent.
     */
    @Override
	public void onConnect() {
		Log.i(TAG, "onEntryChannelConnected");

        if (listener != null) {
            listener.onVisibility(true);
        }

		if (channel != null) {
			channel.sendRemoteCommand(nativeParam);
		}
	}

	@Override
	public void onDisconnect() {
		Log.i(TAG, "onEntryChanneldDisconnected");
	}

	@Override
	public void onMediaShareJson(String json) {
        if (listener != null) {
            listener.onMessage(json);
        }
	}

	@Override
	public void onSize(int width, int height) {
		Log.i(TAG, "onInitResponse w: " + width + ", h: " + height);
		if (listener != null) {
			listener.onSize(width, height);
		} else {
			Log.e(TAG, "onInitResponse : no Listener");
		}

        if (channel != null) {
            channel.sendViewportExt(480, 800, 0, 80, 0);
        }
	}

	@Override
	public void deinitFramebuffer() {
		Log.i(TAG, "onDeinitResponse");
	}

	/**
	 * The AV channel is connected before its info is sent over the entry channel.
	 */
	@Override
	public void onIntText(int port, String key) {
        avChannel = new AvChannel(key, port, this);
        avChannel.connect();
        channel.sendChannelInfo(port, avChannel.getChannelInfo());
	}

	@Override
	public void onChannelConnected(AvChannel channel) {
        Log.i(TAG, "onAVChannelConnected = "+channel);
	}

    @Override
    public void captureFramebuffer(int x, int y, int w, int h, int session) {
    }

    @Override
    public void onStream(int w, int h, int session, int length, InputStream is) {
        // A zero-length frame takes no buffer from the pool.
        if (length != 0) {
            FramePool pool = SystemFactory.getInstance().getFrameBufferConfig();
            FrameData data = pool.dequeue();
            ByteBuffer buffer = data.getBuffer();

            try {
                StreamUtils.readFully(is, buffer, length);

                // position(length) then flip leaves position 0 and limit length, for example 1000
                // bytes gives position 0 and limit 1000. length must not exceed the buffer's
                // limit, or position throws IllegalArgumentException.
                buffer.position(length);
                buffer.flip();

                data.setDimensions(w, h, session);
                pool.submit(data);
            } catch (IOException e) {
                // On a read error the buffer goes back to the free queue, not submit, so no
                // partial frame is published.
                pool.recycle(data);
            }
        }
    }

    @Override
    public void onFramebufferConfig(int width, int height, int rotate, int session) {
    }

    @Override
    public void scheduleDump(int id) {
    }

    @Override
    public void startRotation() {
    }

    @Override
    public void stopRotation() {
    }

    @Override
    public void setRotation(int mode) {
    }

    @Override
    public void onInputEvent(int state) {
    }

    @Override
    public void stopDump() {
    }

    @Override
    public void onInputStop() {
    }

    @Override
    public void initNative(String s) {
    }

    @Override
    public void setMediaShareHint(boolean flag) {
    }

    @Override
    public void setKeyboard(boolean flag, String value) {
    }

    @Override
    public void startCapture(long seq, int x, int y, int w, int h, int width, int height, int rotate) {
    }

    @Override
    public void onStreamFrame(long seq, int id, int x, int y, int w, int h, int scaled_width, int scaled_height, int result, InputStream is) {
		Log.i(TAG, "onCaptureFramebufferResponse : " + result);
    }

    private static final String TAG = "UVSRemoteEngine.R";

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.i(TAG, "EngineWrapper.mServiceConnection .onServiceConnected(" + name + ")");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");

            // bound is also set here, and it stays true after a disconnect, so stop still unbinds.
            engineProxy = IEngineProxy.Stub.asInterface(service);
            bound = true;

            try {
                // A failed registration is printed, and the check and onReady below are skipped.
                engineProxy.registerCallback(engineCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }

            scheduleCheck();
            if (listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
			Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
			Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
			Log.i(TAG, "EngineWrapper.mServiceConnection.onServiceDisconnected(" + name + ")");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
			Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
			Log.e(TAG, "]]]]]]]]]]]]]]]]]]]]                ]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]");
            // Cleared so input injection stops and the next check binds again.
            engineProxy = null;

            if (running) {
                Log.e(TAG, "EngineWrapper.mServiceConnection.onServiceDisconnected - try to rebind");

                bindRemoteProxy();
            }

            if (listener != null) {
                listener.onVisibility(false);
            }
        }
    };

	/**
	 * Set only while running, when capture stops. The next capture start then schedules one check.
	 */
	private boolean uvsDisconnected = false;
	private IEngineProxyCallback engineCallback = new IEngineProxyCallback.Stub() {

		@Override
		public void onCaptureStarted() throws RemoteException {
			Log.i(TAG, "OnUvsServiceConnected");
			// A capture start without an earlier stop while running schedules nothing.
			if (running && uvsDisconnected) {
				uvsDisconnected = false;
				scheduleCheck();
			}
		}

		@Override
		public void onCaptureStopped() throws RemoteException {
			Log.i(TAG, "onUvsServiceDisconnected");
			if (running) {
				Log.e(TAG, "Engine is running, but UvsService is disconnected");
				uvsDisconnected = true;
			}
		}
	};

}
