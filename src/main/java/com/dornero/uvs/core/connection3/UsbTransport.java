/*
 * Adapts a UsbSocket to ConnectionSource, adding an 8192-byte write buffer that batches small
 * writes under one lock. Reads and timeout changes go straight to the UsbSocket. After close on an
 * existing connection, checkOpen makes read, writeData and setTimeout throw ProtocolException.
 */
package com.dornero.uvs.core.connection3;

import android.util.Log;

import com.dornero.uvs.core.connection.ProtocolException;
import com.dornero.uvs.core.transport.UsbSocket;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbTransport implements ConnectionSource {
    
	private UsbSocket connection;
	/**
	 * Set only by close when a connection exists; checked before each read, write and timeout
	 * change.
	 */
	private boolean closed = false;
	private int unusedCounter = 0;

	private Object lock = new Object();
	/**
	 * Pending bytes are buffer[0..bufferedLength), touched only while holding lock.
	 */
	private byte[] buffer = new byte[8192];
	private int bufferedLength = 0;
	
	public UsbTransport(UsbSocket connection) {
		this.connection = connection;
	}

	@Override
	public void open() {
		connection.setQueueLimit(3);
	}

	@Override
	public void close() {
		Log.i("UVSTransportUsb", "destroy ++ ");

		if(this.connection != null)
		{
			connection.close();
			closed = true;
		}
		
		Log.i("UVSTransportUsb", "destroy -- ");
	}

	private void checkOpen() throws IOException {
		if (closed)
			throw new IOException("socket was closed ");
	}

	@Override
	public void setTimeout(int milliSeconds) throws ProtocolException {
		try {
			checkOpen();
			connection.setTimeout(milliSeconds);
		} catch (IOException e) {
			throw new ProtocolException(" setReadTimeout error" + e);
		}
	}

	@Override
	public void read(byte[] p_recvData, int p_offset, int p_length) throws ProtocolException {

		try {
			checkOpen();
			connection.read(p_recvData, p_offset, p_length);
		} catch (IOException e) {
			throw new ProtocolException("read error < " + e);
		}

	}

	private void writeDirect(byte[] p_sendByte, int p_offset, int p_length)
			throws IOException {
			connection.write(p_sendByte, p_offset, p_length);
	}

	/**
	 * Called only from writeData under lock; bufferedLength is reset only after the UsbSocket
	 * write returns, so a failing write leaves the bytes pending.
	 */
	private void flushBuffer() throws IOException {
		
		if (bufferedLength > 0) {
			connection.write(buffer, 0, bufferedLength);
			bufferedLength = 0;
		}
		
	}

	@Override
	public void write(byte[] p_sendByte, int p_offset, int p_length) throws ProtocolException {
		this.writeData(p_sendByte, p_offset, p_length, true);
	}

	@Override
	public void writeData(byte[] p_sendByte, int p_offset, int p_length,
			boolean p_flushNow) throws ProtocolException {
		synchronized (lock) {
			try {
				checkOpen();
				
				// Strictly less than 8192, so a write of exactly 8192 bytes takes the direct path.
				// If the new bytes don't fit after what is pending, the pending bytes go first:
				// with 8000 pending and 500 new, the 8000 are sent, then the 500 are copied to the
				// start.
				if(p_length < buffer.length)
				{
					if (p_length > (buffer.length - bufferedLength)) {
						flushBuffer();
					}
					System.arraycopy(p_sendByte, p_offset, buffer, bufferedLength, p_length);
					bufferedLength += p_length;
					// Without a flush request the bytes wait for a later write that flushes or
					// overflows the buffer.
					if (p_flushNow) {
						flushBuffer();
					}
				}
				else
				{
					// Data larger than the buffer is written directly after flushing pending bytes.
					flushBuffer();
					writeDirect(p_sendByte, p_offset, p_length);
				}
				
			} catch (IOException e) {
				throw new ProtocolException("write error" + e);
			}
		}
	}

	@Override
	public void write(ByteBuffer p_buf) throws ProtocolException {
		// Sends limit bytes from the backing array's start, ignoring position; needs an
		// array-backed buffer.
		writeData(p_buf.array(), p_buf.arrayOffset(), p_buf.limit(), true);
	}

	@Override
	public String getAddress() {
		// A USB link has no network address or port, so these return null and 0.
		return null;
	}

	@Override
	public int getPort() {
		return 0;
	}

	/**
	 * A USB link has no hardware address; the sink's own comes with its sink info.
	 */
	@Override
	public String getMac() {
		return "";
	}

	@Override
	public int getType() {
		// 1: USB transport
		return 1;
	}
}
