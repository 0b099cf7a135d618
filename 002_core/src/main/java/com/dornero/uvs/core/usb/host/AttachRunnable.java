/*
 * Runs one host attach step: with no device set it scans every connected device, otherwise it
 * attaches the given one.
 */
package com.dornero.uvs.core.usb.host;

import android.hardware.usb.UsbDevice;

class AttachRunnable implements Runnable {

    UsbDevice device;
    UsbHostConnection host;

    @Override
    public void run() {
        if (device == null) {
            host.attachDevices();
        }
        else {
            host.attachDevice(device);
        }
    }
}
