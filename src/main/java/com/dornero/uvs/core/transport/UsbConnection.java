package com.dornero.uvs.core.transport;

import android.hardware.usb.UsbAccessory;

/** Usb connection to an accessory device. */
public interface UsbConnection {

    /**
     * Open accessory
     * @param accessory Usb accessory data
     */
    public void postAccessory(UsbAccessory accessory);

    /** Stop connection */
    public void unregister();

    /** Set a listener for usb connection state.
     * @param listener Listener to be set
     */
    public void register(ConnectionListener listener);

    /**
     * Usb connection state listener.
     */
    public interface ConnectionListener {

        /**
         * Run on usb attached
         */
        public void onAttached();

        /**
         * Run on usb detached
         */
        public void onDetached();

        /**
         * Run on error occurred
         */
        public void onError();

        /**
         * Run on session started
         * @param manufacturer Manufacturer string
         * @param model Model string
         * @param transport Object to send/receive data
         */
        public void onSessionStart(String manufacturer, String model, ByteTransport transport);

        /**
         * Run on session closed
         */
        public void onClosed();

        /**
         * Run on time out
         */
        public void onTimeout();
    }
}
