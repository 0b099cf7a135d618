/*
 * Ties one channel number to a SessionManager; accept passes that number to the manager to get a
 * UsbSocket, and close releases it there.
 */
package com.dornero.uvs.core.transport;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;

public class AccessoryStream {
	
	int port;
	SessionManager server;
	
	public AccessoryStream(int port, SessionManager server) {
		this.port = port;
		this.server = server;
	}

	private void assertNotMainThread() {
        // Threads without a looper get null here, which differs from the main looper, so they
        // pass.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        } 
	}
	
	public int getChannelId() {
		return this.port;
	}
	
	public UsbSocket accept() throws IOException {
		assertNotMainThread();
		return this.server.acceptSession(port);
	}
	
	public void close() { 
		// removing session from SessionManager 
		this.server.release(this.port);
	}
	
}
