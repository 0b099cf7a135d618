package com.dornero.uvs.core.usb;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;

public class UsbServerPort {
	
	int port;
	SessionManager server;
	
	public UsbServerPort(int port, SessionManager server) {
		this.port = port;
		this.server = server;
	}

	private void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        } 
	}
	
	public int getPort() {
		return this.port;
	}
	
	public UsbSocket open() throws IOException {
		assertNotMainThread();
		return this.server.connectSocket(port);
	}
	
	public void close() { 
		// removing session from SessionManager 
		this.server.releaseSession(this.port);
	}
	
}
