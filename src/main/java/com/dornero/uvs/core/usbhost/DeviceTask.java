/*
 * Runnable that connects its device through UsbHostConnection, or scans every attached device when
 * device is null.
 */
package com.dornero.uvs.core.usbhost;

import android.hardware.usb.UsbDevice;

class DeviceTask implements Runnable
{
	UsbDevice device;
	UsbHostConnection host;

	@Override
	public void run()
	{
		// 지정된 장치가 없으면 전체 스캔한다.
		if (this.device == null)
		{
			host.scanDevices();
		}
		else
		{
			host.connectDevice(this.device);
		}
	}
}
