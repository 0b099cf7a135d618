/*
 * Runs a UDP responder on port 5910 that echoes each request's 64-bit sequence number and client
 * time, then appends the milliseconds elapsed since start. start first stops any earlier receiver
 * thread, so the port is free before a new socket binds it. stop closes the receiver's socket to
 * unblock receive and then joins the thread. elapsedMillis subtracts the value passed to start
 * from System.nanoTime(), so that value has to be a nanoTime reading.
 */
package com.dornero.uvs.core.mediashare.timesync;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

/*
 * Answers each time sync request (seq, tc) with (seq, tc, ts),
 * where ts is the time elapsed since start in milliseconds.
 */
public class UdpTimeSyncServer implements TimeSyncServer {

	private static String TAG = "UdpTimeSyncServer";
	private int		port = 5910;
	private ReceiverThread	receiver;
	private long	startNanos;

	public UdpTimeSyncServer() {
	}

	@Override
	public void start(long startMilli) {

		android.util.Log.d(TAG, "start ++ (port : " + port + ")");
		stop();

		this.startNanos = startMilli;
		receiver = new ReceiverThread();
		receiver.start();
		
		android.util.Log.d(TAG,"start --");
	}
	
	@Override
	public void stop() {
		android.util.Log.d(TAG, "stop ++");
		if ( receiver != null ) {
			receiver.forceStop();
			receiver = null;
		}
		android.util.Log.d(TAG, "stop --");
	}

	@Override
	public int getPort() {
		return port;
	}

	/**
	 * E.g. 2.5 seconds after start was given the current nanoTime, this returns 2500.
	 */
	private long elapsedMillis() {
		return (System.nanoTime() - startNanos) / 1000000;
	}
	
	private class ReceiverThread extends Thread {

		private final String	tag = TAG + ".Conn";
		private volatile boolean		running = true;
		private volatile DatagramSocket	socket = null;

		public void setRunning(boolean _running) { running = _running; }
		public boolean isRunning() { return running; }
		/**
		 * Closing the socket makes a blocked receive throw, which ends run, and join then waits
		 * for the exit. Does nothing once running is already false.
		 */
		public void forceStop() {

			if ( isRunning() ) {
				android.util.Log.d(tag,"forceStop ++");
				setRunning(false);
				if ( socket != null ) {
					socket.close();
				}

				interrupt();
				try {
					join();
				} catch( InterruptedException e) {
					android.util.Log.d(tag,"interrupted...");
				}

				android.util.Log.d(tag, "forceStop --");
			}

		}

		@Override
		public void run() {
			super.run();
			android.util.Log.d(tag, "run ++");

			// Each reply is 126 bytes: only the first 24 are written, and the rest stay zero.
			byte[] resData = new byte[126];
			byte[] reqData = new byte[126];
			
			// running starts as true so that a forceStop before this point is not overwritten.

			try {
				socket = new DatagramSocket(port);

				DatagramPacket res = new DatagramPacket(resData, resData.length);
				DatagramPacket req = new DatagramPacket(reqData, reqData.length);
				long seq, tc, te;

				while(isRunning()) {

					// waiting, req packet		
					socket.receive(req);
				
					// request packet parsing
					ByteBuffer bb = ByteBuffer.wrap(reqData);
					// Fields are read big-endian from the start of the datagram; bytes past the
					// first 16 are ignored.
					seq = bb.getLong();
					tc = bb.getLong();

					// make response
					te = elapsedMillis();
					ByteBuffer tmp = ByteBuffer.wrap(resData);
					tmp.putLong(seq);
					tmp.putLong(tc);
					tmp.putLong(te);
					// The reply goes back to the sender's address and port.
					res.setAddress(req.getAddress());
					res.setPort(req.getPort());

					socket.send(res);
				}
			} catch (SocketException e) {
				e.printStackTrace();
				if ( socket != null ) {
					socket.close();
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			socket.close();
			socket = null;
			running = false;

			android.util.Log.d(tag, "run --");
		}
	}
}
