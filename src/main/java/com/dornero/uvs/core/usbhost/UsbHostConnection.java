/*
 * Acts as USB host for one attached device at a time: it opens the device, claims interface 0, and
 * hands its first IN and OUT endpoints to the listener as a UsbBulkStream. Attach broadcasts,
 * DeviceTask and the permission broadcast call connectDevice or scanDevices, which may only
 * request permission and wait for the result to call back. Detach and disconnect broadcasts, close
 * and unregister run releaseDevice, which frees the interface and connection and posts onTimeout
 * if a device was held. open, attached, device, deviceConnection and usbInterface are shared under
 * lock, and listener callbacks other than onError go through the handler.
 */
package com.dornero.uvs.core.usbhost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.transport.ByteTransport;
import com.dornero.uvs.core.transport.UsbConnection;

import java.util.HashMap;

public class UsbHostConnection implements UsbConnection
{
	private class ConnectionInfo
	{
		String vendorId;
		String productId;
		ByteTransport stream;
	}
	
	private Context context;
	private UsbManager usbManager;
	private UsbHostReceiver receiver;
	private UsbDeviceConnection deviceConnection;
	private UsbInterface usbInterface;
	private UsbConnection.ConnectionListener listener;
		
	private Object lock = new Object();
	private boolean open = false;
	private boolean attached = false;
	private UsbDevice device;
	
	public UsbHostConnection(Context context)
	{
		this.context = context;
		this.usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
		this.receiver = new UsbHostReceiver();
	}
	
	@Override
	public void register(UsbConnection.ConnectionListener listener)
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
			
			// The listener is cleared before close(), so the detach message posted by close()
			// finds no listener and onTimeout is not delivered.
			open = false;
			listener = null;
			
			receiver.unregister();
			// close() still releases the device although open is already false, because
			// releaseDevice does not check open.
			close();
		}
	}
	
	@Override
	public void postAccessory(UsbAccessory accessory)
	{
		// host 모드에서는 accessory를 사용할 수 없다.
		// 이 메소드는 사용되어져서는 안된다.
		Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Log.e("UsbHostConn", "!! [USB HOST] Attempted to use UsbAccessory !!");
		Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	public void close()
	{
		releaseDevice();
	}
	
	/**
	 * Package-private for DeviceTask; tries each device in turn and stops at the first
	 * connectDevice that returns true, which includes a pending permission request.
	 */
	final void scanDevices()
	{
		// 이미 연결되어있다.
		if (attached) return;
		
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList == null) return;
		
		for(UsbDevice currentDevice : deviceList.values())
		{
			if (!open) return;
			
			if (connectDevice(currentDevice)) return;
		}
	}
	
	/**
	 * Returns true when a session was started or a permission request is pending, and false when
	 * nothing was done or opening failed.
	 */
	boolean connectDevice(UsbDevice dev)
	{
		if (!open)
		{
			Log.e("UsbHostConn", "need initialize!!");
			return false;
		}
		
		synchronized(lock)
		{
			if (dev == null)
			{
				Log.e("UsbHostConn", "device instance is null!!");
				return false;
			}
			
			// Only one device is held; while attached, further devices are refused.
			if (attached) return false;
			
			// Holding MANAGE_USB skips both the hasPermission check and the dialog.
			if (context.checkCallingOrSelfPermission("android.permission.MANAGE_USB") == PackageManager.PERMISSION_GRANTED)
			{
				// 권한요청 대화상자 없이 바로 접근. 
			}
			else
			{
				// permission 확인하기
				if (ensurePermission(dev, "com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION"))
				{
					// 이 상황에서는 아직 연결된 것이 아니다. (정책상 허락하거나 또는 현재 상태에서는 요청이 진행중)
					// permission intent가 리시버에 전달될때 까지 기다린다.
					return true;
				}
			}
			
			deviceConnection = usbManager.openDevice(dev);
			// A null connection ends the attempt, and the listener gets onClosed through message
			// 6.
			if (deviceConnection == null)
			{
				reportFailure("Could not obtain device connection.");
				return false;
			}
			
			// 이 앱에서 실제로 사용하는 것은 첫번째 (= 0번째) interface 뿐이다.
			usbInterface = dev.getInterface(0);
			
			// interface를 claim한다.
			if (!deviceConnection.claimInterface(usbInterface, true))
			{
				deviceConnection.close();
				deviceConnection = null;
				reportFailure("Could not claim interface.");
				return false;
			}
			
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			
			// Takes the first IN endpoint and the first endpoint of the other direction; with
			// endpoints OUT a, IN b, IN c, in is b and out is a.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++)
			{
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
				{
					if (in == null) in = ep;
				}
				else
				{
					if (out == null) out = ep;
				}
			}
			
			if (in == null || out == null)
			{
				deviceConnection.releaseInterface(usbInterface);
				deviceConnection.close();
				deviceConnection = null;
				reportFailure("Unable to find bulk endpoints.");
				return false;
			}
			
			this.device = dev;
			
			// Handler를 통해서 listener에게 발생한 event 통지
			ConnectionInfo info = new ConnectionInfo();
			// Formats the id as four uppercase hex digits, so vendor id 4660 becomes 0x1234.
			info.vendorId = String.format("0x%04X", dev.getVendorId());
			info.productId = String.format("0x%04X", dev.getProductId());
			info.stream = new UsbBulkStream(deviceConnection, in, out);
			
			// Message 4 carries the ConnectionInfo, and onSessionStart runs later on the handler's
			// thread.
			Message msg = handler.obtainMessage(4, info);
			handler.sendMessage(msg);
			
			// Set last, under the lock, so a broadcast arriving meanwhile waits and then sees the
			// device as held.
			attached = true;
		}
		
		return true;
	}
	
	/**
	 * Logs the reason and posts the failure message, so the listener is told on the handler
	 * thread.
	 */
	private void reportFailure(String message)
	{
		if (message != null && message.length() > 0)
		{
			Log.e("UsbHostConn", "attached fail - " + message);
		}
		else
		{
			Log.e("UsbHostConn", "attached fail");
		}
		
		// Message 6 is delivered as onClosed.
		handler.sendEmptyMessage(6);
	}

	/**
	 * Safe to call repeatedly. Message 5 (onTimeout) is posted only when a device was attached.
	 */
	private void releaseDevice()
	{
		synchronized(lock)
		{
			// The interface is released before the connection is closed; with no connection, only
			// the fields are reset.
			if (deviceConnection != null)
			{
				if (usbInterface != null)
				{
					deviceConnection.releaseInterface(usbInterface);
				}
				
				deviceConnection.close();
				deviceConnection = null;
			}
			
			usbInterface = null;
			device = null;
			
			if (attached)
			{
				handler.sendEmptyMessage(5);
			}
			
			attached = false;
		}
	}
	
	/**
	 * True means permission was missing and has just been requested; the caller then waits for the
	 * permission broadcast instead of opening.
	 */
	private boolean ensurePermission(UsbDevice dev, String action)
	{
		// 1. permission이 허락되었는지 확인한다.
		if (!usbManager.hasPermission(dev))
		{
			// 2. 퍼미션이 허락되어 있지 않은 경우, 새롭게 요청한다.
			Intent intent = new Intent(action);
			// The package keeps the broadcast inside this app, and FLAG_MUTABLE lets the system
			// add the device and grant result extras.
			intent.setPackage(this.context.getPackageName());
			PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE);
			usbManager.requestPermission(dev, permissionIntent);
			
			return true;
		}
		
		return false;
	}
	
	// listener에게 전달되는 콜백은 이 handler를 통해서 이루어진다.
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// The no-argument Handler runs these on the looper of the thread that built the
			// object; codes 4, 5 and 6 come from connectDevice, releaseDevice and reportFailure.
			switch(msg.what)
			{
				case 1:
				{
					if (listener != null) listener.onAttached();
					break;
				}
				case 2:
				{
					if (listener != null) listener.onDetached();
					break;
				}
				case 3:
				{
					if (listener != null) listener.onError();
					break;
				}
				case 4:
				{
					if (listener != null)
					{
						ConnectionInfo info = (ConnectionInfo)msg.obj;
						listener.onSessionStart(info.vendorId, info.productId, info.stream);
					}
					break;
				}
				case 5:
				{
					if (listener != null) listener.onTimeout();
					break;
				}
				case 6:
				{
					if (listener != null) listener.onClosed();
					break;
				}
			}
		}
	};
	
	/**
	 * Turns attach, detach, permission-result and the app's disconnect broadcasts into connect,
	 * scan or release calls.
	 */
	private class UsbHostReceiver extends BroadcastReceiver
	{
		private Context context;
		
		private boolean registered = false;
		
		public void register(Context context)
		{
			if (context == null)
			{
				Log.e("UsbHostConn.BrRcv", "Context is null!!");
				return;
			}
			
			if (registered)
			{
				Log.e("UsbHostConn.BrRcv", "already registered!!");
				return;
			}
			
			registered = true;
			this.context = context;
			
			IntentFilter intent = new IntentFilter();
			
			intent.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			intent.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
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
			if (action == null) return;
			
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// A missing device is only logged; connectDevice then rejects the null, and the
			// release paths do not use it.
			if (device == null)
			{
				Log.w("UsbHostConn.BrRcv", "UsbDevice is not exist in the Intent");
			}
			
			if (action.equals("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION"))
			{
				boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (!permissionGranted)
				{
					// 대화상자에서 퍼미션을 허락하지 않음!!
					Log.e("UsbHostConn.BrRcv", "permission denied for device " + device);
					// Called directly on the receiver thread, not through the handler.
					if (listener != null) listener.onError();
				}
				else
				{
					// While no device is held, the whole list is scanned again; otherwise the
					// intent's device goes to connectDevice, where the attached guard applies.
					if (UsbHostConnection.this.device == null)
					{
						// 없다면 다시 한번 전체 스캔
						scanDevices();
					}
					else
					{
						connectDevice(device);
					}
				}
			}
			else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
			{
				// connectDevice checks permission itself, so an attach without permission starts a
				// request.
				connectDevice(device);
			}
			else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
			{
				releaseDevice();
			}
			else if (action.equals("com.dornero.uvs.core.ACTION_USB_DISCONNECTED"))
			{
				releaseDevice();
			}
		}
	}
}
