/*
 * Connects to an Android Open Accessory from the device side and hands the resulting stream to a
 * ConnectionListener. The broadcast receiver and postAccessory feed accessories into
 * openAccessory, which may only request permission and return, leaving the permission broadcast to
 * call it again. On success the descriptor is wrapped in a ByteTransport and onSessionStart is
 * posted through the handler. Detach and disconnect broadcasts and close() release an attached
 * accessory and post onTimeout. register must run first, since opening is refused while open is
 * false.
 */
package com.dornero.uvs.core.usbaccessory;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import com.dornero.uvs.core.transport.ByteTransport;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.transport.UsbConnection;

public class UsbAccessoryConnection implements UsbConnection
{
	private class ConnectionInfo
	{
		String manufacturer;
		String model;
		ByteTransport stream;
	}
	
	private Context context;
	private UsbManager usbManager;
	private AccessoryReceiver receiver;
	private ConnectionListener listener;
	private UsbAccessory accessory;
	
	/**
	 * Sent as the manufacturer and model in onSessionStart; they are fixed here and not read from
	 * the accessory.
	 */
	private String manufacturer = "Examplesoft";
	private String model = "CarLink USB Accessory";
	
	/**
	 * Guards open, attached and accessory; Java monitors are reentrant, so unregister can hold it
	 * while close() takes it again.
	 */
	private Object lock = new Object();
	private boolean open = false;
	private boolean attached = false;
	
	public UsbAccessoryConnection(Context context)
	{
		this.context = context;
		this.usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
		this.receiver = new AccessoryReceiver();
	}
	
	@Override
	public void register(ConnectionListener listener)
	{
		synchronized(lock)
		{
			if (open) return;
			
			receiver.register(context);
			
			this.listener = listener;
			open = true;
		}
	}
	
	@Override
	public void unregister()
	{
		synchronized(lock)
		{
			if (!open) return;
			
			// close() must run before open is cleared, because releaseAccessory returns early when
			// open is false and would then post no detach.
			close();
			open = false;
			listener = null;
			
			receiver.unregister();
		}
	}
	
	@Override
	public void postAccessory(UsbAccessory acc)
	{
		// Drops a still-queued request so only the latest is handled: posting A then B before the
		// handler runs handles only B. A null accessory makes the handler scan instead.
		if (handler.hasMessages(0)) handler.removeMessages(0);
		Message msg = handler.obtainMessage(0, acc);
		handler.sendMessageDelayed(msg, 0);
	}

	public void close()
	{
		releaseAccessory();
	}

	/**
	 * Tries listed accessories in order and stops at the first for which openAccessory returns
	 * true, which includes a pending permission request.
	 */
	private void scanAccessories()
	{
		UsbAccessory devList[] = this.usbManager.getAccessoryList();
		if (devList == null)
		{
			return;
		}
		
		for(UsbAccessory dev : devList)
		{
			// Stops the scan if unregister ran while it was in progress.
			if (!open) return;
			
			if (openAccessory(dev)) return;
		}
	}
	
	/**
	 * Opens the accessory only if it is still in the current accessory list. Otherwise it posts
	 * message 3 (onClosed).
	 */
	private boolean connectAccessory(UsbAccessory acc)
	{
		if (open == false)
		{
			Log.e("usb-con-device", "need initialize!!");
			return false;
		}
		
		if (acc == null)
		{
			Log.e("usb-con-device", "accessory instance is null!!");
			return false;
		}
		
		// 현재 연결된 accessory 배열을 구한다.
		UsbAccessory accList[] = this.usbManager.getAccessoryList();
		if (accList != null)
		{
			for (UsbAccessory accAtt : accList)
			{
				if (!open) break;
				
				// A posted instance that is no longer listed falls through to reportFailure.
				if (acc != null && acc.equals(accAtt))
				{
					return openAccessory(acc);
				}
			}
		}
		
		reportFailure("could not find available accessory.");
		return false;
	}
	
	private boolean openAccessory(UsbAccessory acc)
	{
		if (!open)
		{
			Log.e("usb-con-device", "need initialize!!");
			return false;
		}
		
		if (acc == null)
		{
			Log.e("usb-con-device", "accessory instance is null!!");
			return false;
		}
		
		synchronized(lock)
		{
			// Only one accessory is held at a time; returning false lets a scan try the next one,
			// which is refused as well.
			if (attached) return false;
			
			// permission 확인한다. 허락되지 않았다면 종료한다.
			// permission이 대화상자로 요청되어져야 하기 때문에 이렇게 한다.
			if (ensurePermission(acc, "com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION"))
			{
				// 이 상황에서는 아직 연결된 것이 아니다. (정책상 허락하거나 또는 현재 상태에서는 요청이 진행중)
				// permission intent가 리시버에 전달될때 까지 기다린다.
				return true;
			}
			
			// 연결 시도
			ParcelFileDescriptor pfd = this.usbManager.openAccessory(acc);
			// With no descriptor the attempt ends and the listener gets onClosed through message
			// 3.
			if (pfd == null)
			{
				reportFailure("Could not obtain accessory connection.");
				return false;
			}

			// 연결된 accessory를 UsbAoaManager 클래스에 전달한다.
			// 실패하면 연결을 진행하지 않는다.
			if (!UsbAoaManager.getInstance().setAccessoryInfo(acc))
			{
				// Closes the descriptor and returns without posting a failure message, so the
				// listener hears nothing.
				try
				{
					pfd.close();
				}
				catch (IOException e)
				{
					Log.e("usb-con-device", "close failed - " + e);
				}
				return false;
			}
			
			this.accessory = acc;

			// Handler를 통해서 listener에게 발생한 event 통지
			ConnectionInfo info = new ConnectionInfo();
			info.manufacturer = this.manufacturer;
			info.model = this.model;
			info.stream = new AccessoryStream(pfd);
			
			// Message 1 carries the ConnectionInfo, and onSessionStart runs later on the handler's
			// thread.
			Message msg = handler.obtainMessage(1, info);
			handler.sendMessage(msg);
			
			// Set under the lock, so a second openAccessory from the receiver or a scan is refused
			// until releaseAccessory clears it.
			attached = true;
		}
		
		return true;
	}
	
	/**
	 * Logs the reason and posts message 3, so the listener gets onClosed on the handler thread.
	 */
	private void reportFailure(String message)
	{
		if (message != null && message.length() > 0)
		{
			Log.e("usb-con-device", "attached fail - " + message);
		}
		else
		{
			Log.e("usb-con-device", "attached fail");
		}
		
		handler.sendEmptyMessage(3);
	}
	
	/**
	 * Has no effect unless both open and attached are true. It posts message 2 (onTimeout) once
	 * per attach.
	 */
	private void releaseAccessory()
	{
		if (!open) return;
		
		synchronized(lock)
		{
			if (!attached) return;

			accessory = null;
			attached = false;
			
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * True means permission was missing and has just been requested, not that it was granted;
	 * false means the accessory may be opened now.
	 */
	private boolean ensurePermission(UsbAccessory acc, String action)
	{
		// 1. permission이 허락되었는지 확인한다.
		if (!usbManager.hasPermission(acc))
		{
			// 2. 퍼미션이 허락되어 있지 않은 경우, 새롭게 요청한다.
			Intent intent = new Intent(action);
			// The package keeps the broadcast inside this app, and FLAG_MUTABLE lets the system
			// add the accessory and grant result as extras.
			intent.setPackage(context.getPackageName());
			PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
			usbManager.requestPermission(acc, permissionIntent);
			
			return true;
		}
		
		return false;
	}
	
	private void handleAccessory(UsbAccessory acc)
	{
		if (acc != null)
		{
			// 지정된 accessory를 처리한다.
			connectAccessory(acc);
		}
		else
		{
			// USB 컨트롤러를 뒤져서 현재 연결된 것이 있는지 확인한다.
			scanAccessories();
		}
	}
	
	// accessory 처리 요청과 listener 콜백은 이 handler를 통해서 이루어진다.
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// The no-argument Handler runs these on the looper of the thread that built this
			// object; codes are 0 request, 1 session start, 2 timeout, 3 closed.
			switch(msg.what)
			{
				case 0:
				{
					handleAccessory((UsbAccessory)msg.obj);
					break;
				}
				case 1:
				{
					if (listener != null)
					{
						ConnectionInfo info = (ConnectionInfo)msg.obj;
						listener.onSessionStart(info.manufacturer, info.model, info.stream);
					}
					
					break;
				}
				case 2:
				{
					if (listener != null) listener.onTimeout();
					break;
				}
				case 3:
				{
					if (listener != null) listener.onClosed();
					break;
				}
			}
		}
	};

	/**
	 * Turns attach, detach, permission-result and the app's disconnect broadcasts into open or
	 * release calls.
	 */
	private class AccessoryReceiver extends BroadcastReceiver
	{
		private Context context;
		private boolean registered = false;
		
		public void register(Context c)
		{
			if (c == null)
			{
				Log.e("usb-con-device.BrRcv", "Context is null!!");
				return;
			}
			
			if (registered)
			{
				Log.e("usb-con-device.BrRcv", "already registered!!");
				return;
			}
			
			registered = true;
			
			this.context = c;

			IntentFilter intent = new IntentFilter();
			
			intent.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
			intent.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			
			// 다음의 2개는 우리가 정의하여 사용하는 intent이다.
			intent.addAction("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION");
			intent.addAction("com.dornero.uvs.core.ACTION_USB_DISCONNECTED");
			
			this.context.registerReceiver(this, intent);
		}
		
		public void unregister()
		{
			if (this.context != null)
			{
				this.context.unregisterReceiver(this);
				this.context = null;
			}
			
			registered = false;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			UsbAccessory acc = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			
			if (action.equals("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION"))
			{
				boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (!permissionGranted)
				{
					// 대화상자에서 퍼미션을 허락하지 않음!!
					Log.e("usb-con-device.BrRcv", "permission denied for device " + acc);
					// onError is called here directly on the receiver thread, not through the
					// handler.
					if (listener != null) listener.onError();
				}
				else
				{
					// 퍼미션을 확보하였다. 접속을 수행한다.
					openAccessory(acc);
				}
			}
			else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED))
			{
				// openAccessory checks permission itself, so an attach without permission starts a
				// request instead of a connection.
				openAccessory(acc);
			}
			else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED))
			{
				releaseAccessory();
			}
			else if (action.equals("com.dornero.uvs.core.ACTION_USB_DISCONNECTED"))
			{
				releaseAccessory();
			}
		}
	}
}
