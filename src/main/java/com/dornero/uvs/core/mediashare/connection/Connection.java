/*
 * Sends MediaBuffers over a ConnectionSource from a single send thread, framing each slice with
 * the Packetizer chosen by setPacketization, which must run before write because it creates the
 * queue and the thread. write stamps a process-wide sequence number and adds the buffer to a
 * priority queue. The send thread takes the head, drops inactive buffers, lowers the buffer's
 * priority, writes one slice and requeues the buffer until isFull reports true, so the order of
 * slices follows MediaBuffer's ordering. Any exception in the send loop, and stop, recycle every
 * queued buffer and notify the listener once.
 */
package com.dornero.uvs.core.mediashare.connection;

import android.os.Looper;
import android.util.Log;

import com.dornero.uvs.core.connection.ProtocolException;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.mediashare.PacketRouter;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.Latch;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class Connection implements PacketRouter{
	/**
	 * Static, so sequence numbers are unique across every Connection in the process, not per
	 * connection.
	 */
	private static final AtomicLong sequence = new AtomicLong();

	ConnectionSource socket;
	Packetizer packetizer =  null;
	Packetizer fallbackPacketizer = null;

	/**
	 * init waits on this latch until the send thread is running.
	 */
	Latch sendReady = new Latch();

	private volatile boolean running = true;
	private int capacity = 20;
	private boolean cycleFlags = false;
	/**
	 * Counts the final slices written by RawPacketizer; cycleFlags derives the stream id from it.
	 */
	private int fragmentCount = 0;
	protected PriorityBlockingQueue<MediaBuffer> sendQueue;


	ConnectionListener listener = null;

	public Connection(ConnectionSource s) {
		s.open();
		socket = s;
	}

	@Override
	public String toString() {
		return "Connection=[sock=" + socket + "]";
	}

	/**
	 * Values 0 to 3 select passthrough, sequenced, header or raw framing; 100 is only the queue's
	 * initial capacity, because PriorityBlockingQueue grows without bound.
	 */
	public void setPacketization(int p) {
		switch(p) {
		case 0: packetizer = new PassthroughPacketizer(); 		break;
		case 1: packetizer = new SequencedPacketizer(); 	break;
		case 2: packetizer = new HeaderPacketizer(); 	break;
		case 3: packetizer = new RawPacketizer(); 	break;
		default:
			throw new IllegalArgumentException("unknown packetization " + p);
		}

		init(100);
	}

	public void setListener(ConnectionListener l) {
		listener = l;
	}
	
	/**
	 * running is cleared first so new writes are recycled at once; the interrupt then ends the
	 * send thread's take.
	 */
	public void stop() {		
		running = false;
		sendThread.interrupt();
		
		// On the main looper thread the close moves to a new thread, so the UI thread does not
		// wait on it.
		if (Looper.myLooper() == Looper.getMainLooper()){ // on the UI thread
		    new Thread(new Runnable(){
                @Override
                public void run() {
                    socket.close();
                }
		    }).start();
		} else {
		    socket.close();
		}

		boolean interrupted = false;
		// The join is retried until it succeeds, and a swallowed interrupt is restored on the
		// current thread afterwards.
		while (true) {
			try {
				sendThread.join();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}


	public interface ConnectionListener {
		void onConnectionClosed(Connection con);
	}

	interface Packetizer {
		public int packetize(MediaBuffer mediaBuffer) throws ProtocolException;
	}

	protected SendThread sendThread;


	protected void init(int capacity) {
		sendQueue = new PriorityBlockingQueue<MediaBuffer>(capacity);
		sendThread = new SendThread();
		sendThread.start();
		sendReady.await();
	}


	@Override
	public void write(MediaBuffer mediaBuffer) {
		if (!running) {
			Log.e("Connection", "-=-=-=-=-=-==============-----------------------");
			Log.e("Connection", "-=-=-=-=-=-==============-----------------------");
			Log.e("Connection", "-=-=-=-=-=-==============-----------------------");
			Log.e("Connection", "-=-=-=-=-=-==============-----------------------");
			Log.e("Connection", "-=-=-=-=-=-==============-----------------------");
			mediaBuffer.recycle();
			return;
		}
		// put never blocks on the unbounded queue.
		mediaBuffer.setSequence(sequence.getAndIncrement());
		sendQueue.put(mediaBuffer);
		// A stop that lands between the two checks could strand this buffer, so the queue is
		// drained here instead.
		if (!running) {
			drainQueue();
		}
	}

	private void onException(MediaBuffer mediaBuffer){
		Log.i("Connection", "onConnectionException, mConnectionListener =" + listener);
		if (mediaBuffer !=null) {
			Log.i("Connection", "finish temp buffer ");
			mediaBuffer.recycle();
		}
		cleanup();
	}

	/**
	 * The listener is cleared after it is notified, so onConnectionClosed fires at most once.
	 */
	private void cleanup() {
		Log.i("Connection", "+ cleanup + " + this + ", q = " + sendQueue.size());

		while(sendQueue.size() > 0 ) {
			MediaBuffer mb = sendQueue.poll();
			if (mb != null) {
				mb.recycle();
			}
		}

		if (listener != null) {
			listener.onConnectionClosed(this);
			listener = null;
		}
	}

	protected class SendThread extends Thread {
		@Override
		public void run() {
			sendReady.countDown();
			// The interrupt flag is left set, so the next take throws and the loop ends through
			// the catch.
			while(true) {
				MediaBuffer buffer = null;
				try {
					buffer = sendQueue.take();
					// Inactive buffers are recycled without sending, even when they are part-way
					// through.
					if (!buffer.isActive()) {
						Log.d("Connection", "DROP : " + buffer);
						buffer.recycle();
						continue;
					}

					buffer.lowerPriority();
					packetizer.packetize(buffer);
					if (buffer.isFull()) {
						buffer.recycle();

					} else {
						sendQueue.put(buffer);
					}
				} catch (InterruptedException e) {
					Log.i("Connection", "Connection send thread InterruptedException: " + e.toString());
					onException(buffer);
					break;
				}catch (ProtocolException he) {
					Log.i("Connection", "Connection send thread RFBException : " + he.toString());
					onException(buffer);
					break;
				}
				catch (Exception e) {
					Log.i("Connection", "Connection send thread Exception: " + Log.getStackTraceString(e));
					onException(buffer);
					break;
				}
			}
		}
	}



	/**
	 * Unlike cleanup, this recycles buffers without notifying the listener.
	 */
	public void drainQueue() {
		while(true) {
			MediaBuffer mb = sendQueue.poll();
			if (mb == null)
				break;
			mb.recycle();
		}
	}


	class HeaderPacketizer implements Packetizer {
		int sequence = 1;

		@Override
		public int packetize(MediaBuffer mb) throws ProtocolException {
			int packetType = mb.getType();
			int timestamp	 	= (int) mb.getTimestamp();
			ByteBuffer bb = mb.getBuffer();

			int slicesize = bb.remaining();

			int maxSlicesize = 8180;

			if (slicesize <= maxSlicesize ) {
				packetType |= 0x80;
				slicesize = bb.remaining();
			} else {
				slicesize = maxSlicesize;
			}

			((Buffer) headerBuffer).clear();
			headerBuffer.put((byte)0x7e);
			headerBuffer.put((byte)packetType);
			headerBuffer.putShort((short)slicesize);
			headerBuffer.putInt(sequence);
			headerBuffer.putInt(timestamp);
			((Buffer) headerBuffer).flip();


			socket.writeData(headerBuffer.array(), headerBuffer.arrayOffset(), headerBuffer.limit(), false);
			sequence ++;
			// After passing Integer.MAX_VALUE the counter wraps to negative and is reset to 1, so
			// 0 and negative values never appear.
			if (sequence < 0) sequence = 1;

			int pos = bb.position();
			socket.writeData(bb.array(), bb.arrayOffset() + pos, slicesize, true);
			((Buffer) bb).position(pos + slicesize);
			return slicesize;
		}
	}


	class SequencedPacketizer implements Packetizer {
		int sequence = 1;

		@Override
		public int packetize(MediaBuffer mb) throws ProtocolException {
			int packetType = mb.getType();
			int timestamp	 	= (int) mb.getTimestamp();
			ByteBuffer bb = mb.getBuffer();
			int slicesize = bb.remaining();
			int maxSlicesize = 8180;

			if (slicesize <= maxSlicesize) {
				packetType |= 0x80;
				slicesize = bb.remaining();
			} else {
				slicesize = maxSlicesize;
			}

			((Buffer) headerBuffer).clear();
			headerBuffer.put((byte)0x7e);
			headerBuffer.put((byte)packetType);
			headerBuffer.putShort((short)slicesize);
			headerBuffer.putInt(sequence);
			headerBuffer.putInt(timestamp);
			((Buffer) headerBuffer).flip();

			socket.writeData(headerBuffer.array(), headerBuffer.arrayOffset(), headerBuffer.limit(), false);
			sequence ++;
			if (sequence < 0) sequence = 1;

			int pos = bb.position();
			socket.writeData(bb.array(), bb.arrayOffset() + pos, slicesize, true);
			((Buffer) bb).position(pos + slicesize);
			return slicesize;
		}
	}

	class RawPacketizer implements Packetizer {
		long sequence = 1;

	@Override
	public int packetize(MediaBuffer mb) throws ProtocolException {
		byte packetType 	= mb.getType();
		short flags = 0;

        if ((packetType == 0) ? mb.getAudioMeta().isMarked() : false)
			flags |= 0x8000;

		int maxLen = 8171;

		ByteBuffer bb = mb.getBuffer();

		int slicesize = bb.remaining();

		if (slicesize <= maxLen ) {
			fragmentCount ++;
			flags |= 0x4000;
			slicesize = bb.remaining();
		} else {
			slicesize = maxLen;
		}

		if (packetType == 1) {
			flags |= 0x0100;
		}

		byte streamId;
		if (packetType == 0) {
			streamId = (byte) mb.getAudioMeta().getTrackIndex();
		} else {
			streamId = 0;
		}

		if (cycleFlags) {
			// The stream id rotates every 1000 final slices; for example, a fragmentCount of 2500
			// gives 2.
			streamId = (byte)((fragmentCount / 1000) % 3);
		}

		// A track index of 0xff is sent as stream 3.
		if (streamId == (byte) 0xff) streamId = 0x03;
		flags |= streamId;

		{
			long timestamp = mb.getTimestamp();

            ((Buffer) headerBuffer).clear();
			headerBuffer.put((byte)0x7e);
			headerBuffer.putShort(flags);
			headerBuffer.putShort((short)slicesize);
			headerBuffer.putLong(sequence);
			headerBuffer.putLong(timestamp);
            ((Buffer) headerBuffer).flip();

			socket.writeData(headerBuffer.array(), headerBuffer.arrayOffset(), headerBuffer.limit(), false);

			sequence ++;
			if (sequence < 0) { sequence = 1; }
		}

		int pos = bb.position();
		socket.writeData(bb.array(), bb.arrayOffset() + pos, slicesize, true);
		((Buffer) bb).position(pos + slicesize);

            return slicesize;
        }
	}

	class PassthroughPacketizer implements Packetizer {

		@Override
		public int packetize(MediaBuffer mb) throws ProtocolException {
			ByteBuffer bb = mb.getBuffer();
			int pos = bb.position();
			int slicesize = bb.remaining();
			socket.writeData(bb.array(), bb.arrayOffset() + pos, slicesize, true);
			((Buffer) bb).position(pos + slicesize);
			return slicesize;
		}
	}

    /**
     * One 8192-byte scratch buffer is shared by all packetizers; only the send thread writes to
     * it.
     */
    private ByteBuffer headerBuffer = ByteBuffer.allocate(8192);
}
