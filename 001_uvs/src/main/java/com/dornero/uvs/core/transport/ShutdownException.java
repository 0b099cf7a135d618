package com.dornero.uvs.core.usb;

public class UsbProtocolException extends Exception {

	public UsbProtocolException(String message) {
        super(message);
    }

}
