/*
 * Runs as a thread that, once started, releases its stats gate and then calls report every five
 * seconds until it is interrupted. Each Snapshot pairs current and previous Counters, so its text
 * shows each total alongside its change since the previous values. The owning UsbTransport is
 * kept, and the send, receive and idle hooks are called by other code.
 */
package com.dornero.uvs.core.usb;

import com.dornero.uvs.core.utils.CountDownGate;

public class TrafficMonitor extends Thread {
	private long lastReport = 0;
	private Snapshot current = new Snapshot();
	private Snapshot previous = new Snapshot();	
	private CountDownGate statsLock = new CountDownGate();
	private UsbTransport owner;	
	private boolean running = false;

	private static class Counters  {
		private long count;
		private long bytes;
		private long received;
		private long dropped;
	}
	
	private static class Snapshot {
		Counters current = new Counters();
		Counters previous = new Counters();

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("C : ").append(current.count).append("(").append(current.count - previous.count).append(")");
			// Byte totals and deltas are shown in whole kB by integer division: current 5120 and
			// previous 2048 print as 5(3) kB.
			sb.append(", S : ").append(current.bytes / 1024).append("(").append((current.bytes - previous.bytes) / 1024).append(") kB");
			sb.append(", R : ").append(current.received).append("(").append(current.received - previous.received).append(")");
		    sb.append(", D : ").append(current.dropped).append("(").append(current.dropped - previous.dropped).append(")");
			return sb.toString();
		}
	}

	public TrafficMonitor(UsbTransport parent) {
		owner = parent;
	}

	public synchronized void pause() {
	}

	public synchronized void resumeMonitor() {
	}

	public void onIdle() {
	}

	public void onSend(Packet packet) {
	}

	public void onReceive(Packet packet) {
	}

	private void report() {
	}

	@Override
	public void run() {
		// The gate is released as soon as the thread starts, before the first report.
		statsLock.release();

		try {
			while(true) {
				Thread.sleep(5000);
				report();
			}
		}
		catch(InterruptedException ex) {
			return;
		}

	}
}
