/*
 * Keeps a table of listening ports, each with a blocking queue of incoming sessions. openPort
 * registers a port, choosing a free random one when given 0; notifyNewSession puts a session on
 * its port's queue; and acceptSession blocks until a session arrives. Closing a port puts a
 * sentinel on its queue, which makes a waiting accept throw IOException.
 */
package com.dornero.uvs.core.usb;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbPortManager {

	/**
	 * Read and changed only under lock; the blocking PortQueue.accept call runs outside the lock,
	 * so a blocked accept does not hold it.
	 */
	private SparseArray<PortQueue> ports;

	private Object lock;
	
	public UsbPortManager() {
		this.ports = new SparseArray<PortQueue>();
		this.lock = new Object();
	}
	
	public boolean isActive(int port) {
		synchronized (this.lock) {
			PortQueue p = this.ports.get(port);
			return (p == null ? false : true);
		}
	}
	
	public void closePort(int port) {
		synchronized (this.lock) {
			PortQueue queue = ports.get(port);
			if (queue != null) {
				ports.remove(port);
				queue.close();
			}
		}
	}
	
	/**
	 * Port 0 asks for a random port from 32767 to 65533, since nextInt(32767) gives 0 to 32766,
	 * that is not already open. An open port is closed first, which ends its pending accept, and
	 * then a new queue replaces it.
	 */
	public int openPort(int port)  {
		if (port == 0) {
			// assign new one
			Random generator = new Random();
			do {
				port = generator.nextInt(32767) + 32767;
			} while (this.isActive(port)); 
		}
	
		if (this.isActive(port)) {
			// ensure close before open
			this.closePort(port);
		}
		
		PortQueue queue = new PortQueue(port);
		
		synchronized (this.lock) {
			this.ports.append(port, queue);
		}

		return port;
	}
	 
	/**
	 * The lookup holds the lock but the wait does not, so the port table stays usable while this
	 * blocks. Throws if the port was never opened or has been closed.
	 */
	public Session acceptSession(int port) throws IOException {
		
		PortQueue queue = null;
		synchronized (this.lock) {
			queue = this.ports.get(port);
		}
		
		if (queue == null) {
			throw new IOException("accept : port " + port + " was not activated");
		}
		
		return queue.accept();
	}
	
	/**
	 * A session for a port that is not open is logged with a stack trace and not delivered.
	 */
	public void notifyNewSession(int port, Session session) {
		PortQueue queue = null;
		synchronized (this.lock) {
			queue = this.ports.get(port);
		}
		
		if (queue == null) {
			Log.e("UsbServerSession", "notifyNewSession : no corresponding port at " + this.ports);
			Exception e = new Exception();
			e.printStackTrace();
		}
		else {
			queue.offerSession(session);
		}
	}

	/**
	 * Closes and removes every open port.
	 */
	public void closeAll() {
		// Always removes the entry at index 0 until the table is empty, so removing an entry never
		// shifts a key still to be visited.
		synchronized (this.lock) {
			while (this.ports.size() > 0) {
				int key = this.ports.keyAt(0);
				PortQueue b = this.ports.get(key);
				b.close();
				this.ports.remove(key);
			}
		}
	}
	
	/**
	 * Wraps each session so the close sentinel can be told apart by identity, whatever session
	 * value is offered.
	 */
	static class SessionSlot { 
		Session session;
		
		public SessionSlot() {
		}
		
		public void setSession(Session session) {
			this.session = session;
		}
		
		public Session getSession() { 
			return this.session;
		}
	}
	
	static class PortQueue {
		
		SessionSlot closeSignal = new SessionSlot();
		int port;
		LinkedBlockingQueue<SessionSlot> sessions;

		public PortQueue(int port) {
			this.port = port;
			sessions = new LinkedBlockingQueue<SessionSlot>();
		}
		
		/**
		 * Blocks until a slot arrives; the close sentinel or an interrupt becomes an IOException.
		 */
		public Session accept() throws IOException {
			try {
				SessionSlot slot = sessions.take();
				if (slot == closeSignal) {
					throw new IOException("port " + port + " was closed");
				}
				return slot.getSession();
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new IOException("port " + port + " was closed by interrupt");
			}
		}

		public void offerSession(Session session) {
			SessionSlot slot = new SessionSlot();
			slot.setSession(session);
			sessions.offer(slot);
		}
		
		public void close() {
			// Each close offers one sentinel, so it ends exactly one take, current or future.
			this.sessions.offer(closeSignal);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Port=[");
			sb.append(this.port);
			sb.append("]");
		
			return sb.toString();		
		}
		
	}
}
