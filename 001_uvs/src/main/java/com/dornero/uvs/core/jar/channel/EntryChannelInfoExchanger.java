package com.dornero.uvs.core.jar.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Asks the engine by broadcast where its entry channel listens, and hands the answer to the
 * listener. The request carries the plug-in's package name, the answer the port or local socket
 * name.
 */
public class EntryChannelInfoExchanger {

	public interface ChannelInfoListener {
		public void onInitResponse(Channel2.RemoteChannelInfo remoteChannelInfo);
	}

	public static final String ACTION_INIT_REQUEST = "com.dornero.uvs.core.jar.INIT_REQUEST";
	public static final String ACTION_INIT_RESPONSE = "com.dornero.uvs.core.jar.INIT_RESPONSE";

	private final Context context;
	private final ChannelInfoListener listener;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Channel2.RemoteChannelInfo info = new Channel2.RemoteChannelInfo();
			info.setPort(intent.getIntExtra("port", 0));
			String socketName = intent.getStringExtra("socket");
			if (socketName != null) {
				info.setLocalSocketName(socketName);
			}
			listener.onInitResponse(info);
		}
	};

	public EntryChannelInfoExchanger(Context context, ChannelInfoListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void register() {
		if (!registered) {
			context.registerReceiver(receiver, new IntentFilter(ACTION_INIT_RESPONSE));
			registered = true;
		}
	}

	public void unregister() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	public void sendInitRequest(String packageName) {
		Intent request = new Intent(ACTION_INIT_REQUEST);
		request.putExtra("package", packageName);
		context.sendBroadcast(request);
	}
}
