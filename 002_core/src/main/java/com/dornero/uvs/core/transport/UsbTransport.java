/*
 * Adapts a UsbSocket to Transport. A closed flag makes later calls fail. An 8192-byte staging
 * buffer batches small writes under a lock until a flush. Reads and timeout changes go straight to
 * the connection, and IOExceptions become ProtocolException.
 */
package com.dornero.uvs.core.transport;

import android.util.Log;

import com.dornero.uvs.core.protocol.ProtocolException;
import com.dornero.uvs.core.usb.UsbSocket;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbTransport implements Transport {

	private UsbSocket connection = null;
	
	/**
	 * Set by close and checked before every read, write and timeout change.
	 */
	private boolean closed = false;
	private int counter = 0;
	private Object lock = new Object();
	/**
	 * Holds bytes from writeFlush calls made with flush false; bufferedCount marks how many are
	 * still pending.
	 */
	private byte [] buffer = new byte[8192];
	private int bufferedCount= 0;
	
	public UsbTransport(UsbSocket connectionPara) {
		connection = connectionPara;
	}

	@Override
	public void open() {
			connection.setLimit(3);
	}

	@Override
	public void close() {
		Log.i("UVSTransportUsb", "destroy ++ ");
		if (connection != null) {
			connection.close();
			closed = true;
		}
		Log.i("UVSTransportUsb", "destroy -- ");
	}
	
	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("socket was closed ");
		}
	}


	@Override
	public String getAddress() {
		return null;
	}

	@Override
	public int getTransportType() {
		return 1;
	}

	@Override
	public void setReadTimeout(int sec) throws ProtocolException{
		try {
			checkOpen();
			connection.setTimeout(sec);
		} catch (IOException e) {
			throw new ProtocolException(" setReadTimeout error" + e);
		}
		return;
	}

	@Override
	public void read(byte [] data, int offset, int size) throws ProtocolException {
		try {
			checkOpen();
			connection.read(data, offset, size);	
			return;
		} catch (IOException e) {
			throw new ProtocolException("read error < " + e);
		}
	}
	
	private void writeDirect(byte[] data, int offset, int length) throws IOException{
		connection.write(data, offset, length);
	}
	
	private void flushBuffer() throws IOException{
		if(bufferedCount > 0){
			connection.write(this.buffer, 0,this.bufferedCount);
			// Reset only after the write succeeds, so a failed write leaves the pending bytes in
			// place.
			bufferedCount = 0;
		}
	}

	@Override
	public void write(byte[] data, int offset, int length) throws ProtocolException {
		writeFlush(data, offset, length, true);
	}

	@Override
	public void writeFlush(byte[] data, int offset, int length, boolean flush) throws ProtocolException {
		// Serialises writers so staged bytes from different calls cannot interleave or be copied
		// over while being sent.
		synchronized(this.lock) {
			try {
				checkOpen();
				// Large writes bypass the staging buffer
				if(length >=this.buffer.length){
					// Pending bytes go out first, so the order of writes is preserved.
					flushBuffer();
					writeDirect(data, offset, length);
				}else{
					// For example, with 100 bytes pending and an 8100-byte write, 8100 exceeds the
					// 8092 free bytes, so the 100 are sent before copying.
					if(length > this.buffer.length - bufferedCount){
						flushBuffer();
					}
					System.arraycopy(data,  offset, this.buffer, bufferedCount, length);
					bufferedCount+=length;
					if(flush){
						flushBuffer();
					}
				}
				return;
			} catch (IOException e) {
				throw new ProtocolException("write error" + e);
			}
		}
	}

	@Override
	public void writeBuffer(ByteBuffer buffer) throws ProtocolException {
		writeFlush(buffer.array(), buffer.arrayOffset(), buffer.limit(), true);
	}
	
}
