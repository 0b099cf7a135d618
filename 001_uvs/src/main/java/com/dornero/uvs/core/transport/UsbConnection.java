package com.dornero.uvs.core.usb;

import android.hardware.usb.UsbAccessory;

/** Usb connection to an accessory device. */
public interface AccessoryConnection {

    /**
     * Open accessory
     * @param accessory Usb accessory data
     */
    public void open(UsbAccessory accessory);

    /** Stop connection */
    public void stop();

    /** Set a listener for usb connection state.
     * @param listener Listener to be set
     */
    public void setListener(Listener listener);

    /**
     * Usb connection state listener.
     */
    public interface Listener {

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
