/*
 * Answers UDP time-sync requests with the milliseconds elapsed since a start time given by the
 * caller. start stops any running worker, records the base time and launches a ConnThread. That
 * thread binds the port and loops: it receives a packet, reads a sequence number and a request
 * time as two big-endian longs, and sends back those two values followed by the server's elapsed
 * time to the sender. stop closes the socket so the blocked receive gives up, then joins the
 * thread, which lets start and stop be called repeatedly.
 */
package com.dornero.uvs.core.mediashare.timesync;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class UdpTimeSyncServer implements SyncServer {
	
	private static String TAG = "UdpTimeSyncServer";
	
	/**
	 * Serves both as the port that is bound and as the value getPort returns; nothing in this
	 * class changes it, so start binds 5910.
	 */
	private int port = 5910;
	/**
	 * elapsedMillis subtracts this from System.nanoTime(), so the startTime passed to start must
	 * come from the same nanoTime clock.
	 */
	private long startNanos;
	private ConnThread connThread;

	@Override
	public void start(long startTime) {
		Log.d(TAG, "start ++ (port : " +port+")");
		// Stopping first keeps a single worker on the port, since a second socket bound to 5910
		// while the old one is open would fail.
		stop();
		
		startNanos = startTime;
    	connThread = new ConnThread();
		// running must be true before start(); otherwise run's loop exits at once, and forceStop
		// treats the thread as already stopped.
		connThread.setRunning(true);
		connThread.start();		
		
		Log.d(TAG, "start --");
	}
	
	@Override
	public void stop() {
		Log.d(TAG, "stop ++");
		
		if(connThread != null) {
			connThread.forceStop();
			connThread = null;
		}
		
		Log.d(TAG, "stop --");
	}
	
	@Override
	public int getPort() {
		return port;
	}
	
    private long elapsedMillis() {
        // Integer division truncates, so an elapsed time of 2,499,999 ns gives 2 ms.
        return (System.nanoTime() - startNanos) / (1000 * 1000);
    }
	
	/**
	 * Worker that owns the socket for one start/stop cycle.
	 */
	private class ConnThread extends Thread {
		
		private final String logTag = TAG + ".Conn";
		private volatile boolean running = false;
		/**
		 * Marked volatile because run assigns the socket on the worker thread while forceStop
		 * reads it from the caller's thread.
		 */
		private volatile DatagramSocket socket = null;
		
		public void setRunning(boolean value)  {
			running = value;
		}
		
		public boolean isRunning() {
			return running;
		}
		
		/**
		 * Acts only while running is true, so a second call, or a call after run has finished,
		 * does nothing. Closing the socket makes the blocking receive() throw, and join() then
		 * waits for run to return.
		 */
		public void forceStop() {
			if(running == true) {
				
				Log.d(logTag, "forceStop ++");
				
				setRunning(false);
				
				if (socket != null) {
					socket.close();
				}
				
				interrupt();
				
				try {
					join();
				} catch (InterruptedException e) {
					Log.d(logTag, "interrupted...");
				}
				
				Log.d(logTag, "forceStop --");
			}
		}
		
	    @Override
	    public void run() {
	        super.run();
	        Log.d(logTag, "run ++");

	        // Each reply sends the whole 126-byte buffer, with seq, req and res in its first 24
	        // bytes.
	        byte rbuf[] = new byte[126];
	        byte sbuf[] = new byte[126];

	        try {
	            socket = new DatagramSocket(port);

	            DatagramPacket receivePacket = new DatagramPacket(rbuf, rbuf.length);
	            DatagramPacket sendPacket = new DatagramPacket(sbuf, sbuf.length);

	            while(isRunning()) {
	                socket.receive(receivePacket);

	                // Echo sequence and request time, append the server's elapsed time
	                ByteBuffer rbb = ByteBuffer.wrap(rbuf);
	                // rbb is a fresh wrap on each pass, so reading starts at offset 0: seq comes
	                // from bytes 0-7 and req from bytes 8-15.
	                long seq = rbb.getLong();
	                long req = rbb.getLong();
	                long res = elapsedMillis();

	                ByteBuffer sbb = ByteBuffer.wrap(sbuf);
	                sbb.putLong(seq);
	                sbb.putLong(req);
	                sbb.putLong(res);

	                // The reply goes to the address and port the request came from, so several
	                // clients can share the one socket.
	                sendPacket.setAddress(receivePacket.getAddress());
	                sendPacket.setPort(receivePacket.getPort());

	                socket.send(sendPacket);
	            }

	        } catch (SocketException e1) {
	            // Closing the socket in forceStop makes receive() throw a SocketException, so a
	            // normal stop leaves the thread here and skips the cleanup below. Any other socket
	            // failure closes the socket here, so the port is freed.
	            e1.printStackTrace();
	            if (socket != null) {
	                socket.close();
	            }
	            return;

	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        // Reached after a non-socket IOException, or when the loop sees running cleared
	        // between packets. Clearing running here makes a later forceStop skip the join.
	        socket.close();
	        socket = null;

	        running = false;
	        Log.d(logTag, "run --");
	    }
	}
}
