package com.dornero.uvs.core.jar.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Finds the entry channel by broadcast: the plug-in asks (sendInitRequest, with its package name
 * and the time), the engine answers where its channel listens (sendInitResponse). The listener
 * hears both.
 */
public class EntryChannelInfoExchanger {

	public interface ChannelInfoListener {
		public void onInitResponse(Channel2.RemoteChannelInfo remoteChannelInfo);

		public void onInitRequest(long date, String packageName);
	}

	public static final String ACTION_INIT_REQUEST = "com.dornero.uvs.core.jar.INIT_REQUEST";
	public static final String ACTION_INIT_RESPONSE = "com.dornero.uvs.core.jar.INIT_RESPONSE";
	// Held by the engine and by the proxy that runs the plug-in (PackageChecker), so only they
	// send and hear these broadcasts.
	private static final String PERMISSION = "com.dornero.uvs.permission.ENGINE";

	private final Context context;
	private final ChannelInfoListener listener;
	private boolean registered = false;
	private volatile String requestPackage;
	private volatile long requestDate;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_INIT_REQUEST.equals(intent.getAction())) {
				listener.onInitRequest(intent.getLongExtra("date", 0), intent.getStringExtra("package"));
				return;
			}
			String responsePackage = intent.getStringExtra("package");
			if (responsePackage == null || !responsePackage.equals(requestPackage)
					|| intent.getLongExtra("date", 0) != requestDate) {
				return;
			}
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
			IntentFilter filter = new IntentFilter(ACTION_INIT_RESPONSE);
			filter.addAction(ACTION_INIT_REQUEST);
			// The other side is another app, so the receiver is exported, to senders that hold the
			// permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.registerReceiver(receiver, filter, PERMISSION, null, Context.RECEIVER_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter, PERMISSION, null);
			}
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
		long date = System.currentTimeMillis();
		request.putExtra("date", date);
		requestPackage = packageName;
		requestDate = date;
		context.sendBroadcast(request, PERMISSION);
	}

	public void sendInitResponse(Channel2.RemoteChannelInfo info, long date, String packageName) {
		Intent response = new Intent(ACTION_INIT_RESPONSE);
		response.putExtra("port", info.getPort());
		response.putExtra("socket", info.getLocalSocketName());
		response.putExtra("date", date);
		response.putExtra("package", packageName);
		response.setPackage(packageName);
		context.sendBroadcast(response, PERMISSION);
	}
}
