/*
 * Runs a background service that turns hotspot on and off requests into delayed, merged state
 * changes and manages a hotspot control server. Static helpers start the service with an intent
 * carrying one integer extra. onStartCommand uses hotspot_control to start or stop the server, and
 * wifi_hospot_command to queue on, off or off_delay for a worker thread. Both off forms also ask
 * to stop the server. The worker waits for a quiet gap after the last command and only then passes
 * the final on or off value to HotspotManager, so rapid toggles become one change.
 */
package com.dornero.uvs.carlink.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.wifi.HotspotControlServer;
import com.dornero.uvs.core.wifi.HotspotManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CarLinkWiFiHotspotService extends Service implements HotspotControlServer.ServerListener{
	private HotspotControlServer hotspot = null;
	private Context context = null;

	CommandThread commandThread = null;
	/**
	 * Capacity 10. When it is full, enqueue logs and the command is dropped.
	 */
	BlockingQueue<String> commandQueue = new ArrayBlockingQueue<String>(10);
	boolean stopRequested = false;

	/**
	 * Asks for a delayed off only while the engine status does not report hidden; otherwise it
	 * does nothing.
	 */
	public static void stopIfIdle(Context ctx) {
		if (!EngineStatus.getInstance().isHidden()) {
			requestDelayedOff(ctx);
		}
	}

	public static void setWifiHotspot(Context ctx, boolean enable){
		Intent intent = new Intent(ctx, CarLinkWiFiHotspotService.class);

		if(enable){
			intent.putExtra("wifi_hospot_command", 0);
		}else{
			intent.putExtra("wifi_hospot_command", 1);
		}

		{
			int hotspot_cmd;
			hotspot_cmd = intent.getIntExtra("wifi_hospot_command", -1);
			Log.w("Hotspot",
					String.format("setWifiHotspot with cmd : %d", hotspot_cmd));
		}

		ctx.startService(intent);
	}

	public static void requestDelayedOff(Context ctx)
	{
		Intent intent = new Intent(ctx, CarLinkWiFiHotspotService.class);

		intent.putExtra("wifi_hospot_command", 2);
		ctx.startService(intent);
	}

	public static void setHotspotControl(Context ctx, boolean enable) {
		Intent intent = new Intent(ctx, CarLinkWiFiHotspotService.class);

		if(enable){
			intent.putExtra("hotspot_control", 0);
		}else{
			intent.putExtra("hotspot_control", 1);
		}
		ctx.startService(intent);
	}

	@Override
	public void onCreate() {
		context = this;

		commandThread = new CommandThread(commandQueue);
		commandThread.start();
	}

	@Override
	public void onDestroy() {
		// Stops the server first. It then sets stopRequested before interrupting, so the worker's
		// loop sees the flag once its blocked take or poll is broken. join waits for the worker to
		// exit.
		if (hotspot != null) {
			hotspot.stopServer();
			hotspot = null;
		}
		stopRequested = true;
		commandThread.interrupt();
		try {
			commandThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null){
			return START_REDELIVER_INTENT;
		}

		// hotspot_control is checked first, so an intent carrying both extras runs only the server
		// control.
		if(intent.hasExtra("hotspot_control")) {
			int control = intent.getIntExtra("hotspot_control", -1);
			if(control == 0) {
				if (hotspot == null) {
					// Reused across repeated starts and dropped on stop, so a start after a stop
					// builds a new server.
					hotspot = new HotspotControlServer(this);
				}
				hotspot.startServer();
			} else if(control == 1){
				if (hotspot != null) {
					hotspot.stopServer();
					hotspot = null;
				}
			} else {
				Log.e("hotspot-svc", "unknown control command : " + control);
			}
		} else if(intent.hasExtra("wifi_hospot_command") ){
			int hotspot_cmd;
			hotspot_cmd = intent.getIntExtra("wifi_hospot_command", -1);
			if(hotspot_cmd == 0){
				commandThread.enqueue("on");
			}else if(hotspot_cmd == 1){
				commandThread.enqueue("off");
				// Also sends a second intent to stop the control server, which is handled by a
				// later onStartCommand.
				setHotspotControl(context, false);
			} else if (hotspot_cmd == 2) {
				commandThread.enqueue("off_delay");
				setHotspotControl(context, false);
			}else{
				Log.e("hotspot-svc", "Unknow command : " + hotspot_cmd);
			}
		}else{
			Log.e("hotspot-svc", "no command");
		}

		return START_REDELIVER_INTENT;
	}

	@Override
	public void onAccOff() {
		// Goes through a new intent, so it is handled as command 1 by a later onStartCommand.
		setWifiHotspot(context, false);
	}

	@Override
	public void onPortAssigned(int port) {
		HotspotManager.getInstance().setPendingCode(port);
	}

	private class CommandThread extends java.lang.Thread {
		BlockingQueue<String> queue;
		int state = 0; // 0-take from queue, 1-poll from queue
		/**
		 * Quiet time the worker waits before acting; parseCommand resets it on every command.
		 */
		long delayMillis = 100;

		public CommandThread(BlockingQueue<String> bq) {
			queue = bq;
		}

		public void enqueue(String s) {
			if(queue.size() > 1) {
				Log.w("Hotspot",
						String.format("bq size: %d", queue.size()));
			}
			try {
				if (!queue.offer(s)) {
					Log.e("Hotspot",
							String.format("bq.offer failed. size:%d",
									queue.size()));
				}
			} catch (Exception e) {
				e.printStackTrace();
            }
		}

		private boolean parseCommand(String cmd) {
			// Each command first resets the delay to 100 ms, and only off_delay raises it to 3000.
			// Any other unknown text counts as off with the short delay.
			delayMillis = 100;
			if (cmd.equals("on")) {
				return true;
			} else if (cmd.equals("off")) {
				return false;
			} else {
				if (cmd.equals("off_delay")) {
					delayMillis = 3000;
				}
				return false;
			}
		}

		@Override
		public void run() {
			String cmd;
			boolean enable = false;
			// Example: on arrives, then off_delay 50 ms later. take returns on and state becomes
			// 1. The poll returns off_delay within 100 ms, setting enable false with a 3000 ms
			// wait. If nothing else arrives for 3 s, the poll times out and false is posted once.
			while(!stopRequested) {
				try {
					if(state == 0) {
						cmd = queue.take();
						enable = parseCommand(cmd);
					} else if(state == 1) {
						cmd = queue.poll(delayMillis, TimeUnit.MILLISECONDS);
						if(cmd == null) {
							// timeout: do pending action
							HotspotManager.getInstance().postHandlerState(enable);
							state = 0;
							continue;
						} else {
							enable = parseCommand(cmd);
						}
					}
					// Reached after any command is received, so each new command restarts the
					// wait.
					state = 1;
				} catch (InterruptedException e) {
					e.printStackTrace();
                }
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started service only; binding returns no interface.
		return null;
	}
}
