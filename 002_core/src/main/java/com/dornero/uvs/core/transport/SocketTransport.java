/*
 * Wraps a connected TCP socket as a Transport. open configures timeouts and buffered streams.
 * Reads loop until the requested byte count arrives, and writes go through a buffered stream that
 * is flushed on request. Every I/O failure is rethrown as ProtocolException. open must run before
 * read, write or getAddress.
 */
package com.dornero.uvs.core.transport;

import com.dornero.uvs.core.protocol.ProtocolException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class SocketTransport implements Transport {

	private Socket socket = null;
	private BufferedInputStream input = null;
	private BufferedOutputStream output = null;
	private String address = null;

	public SocketTransport(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void open() {
		try {
			// Sets a 5000 ms read timeout, plus a 3-second linger so close waits briefly for
			// unsent data.
			socket.setSoTimeout(5*1000);
			socket.setSoLinger(true, 3);
		} catch (SocketException e) {
			e.printStackTrace();
			// On either failure the method returns early, leaving input, output and address null.
			return;
		}

		try {
			input = new BufferedInputStream(socket.getInputStream());
			output = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		address = socket.getInetAddress().getHostAddress();
	}

	@Override
	public void close() {
		try {
			if (socket != null) {
				// Closing the socket also closes its input and output streams.
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public int getTransportType() {
		return 0;
	}

	@Override
	public void setReadTimeout(int timeoutSec) throws ProtocolException{
		if(socket != null){
			try {
				// The value goes straight to setSoTimeout, which counts milliseconds; 0 means wait
				// indefinitely.
				socket.setSoTimeout(timeoutSec);
			} catch (SocketException e) {
				e.printStackTrace();
				throw new ProtocolException("setSoTimeout SocketException error!!");
			}
		}
	}

	@Override
	public void read(byte[] data, int offset, int length) throws ProtocolException {
		try {
			for (;;) {
				// One read may return fewer bytes than asked, so the loop advances offset and
				// shrinks length until length reaches zero. If an exception ends it, the bytes
				// already read stay in data.
				int numRead = input.read(data, offset, length);
				if (numRead == -1) {
					throw new ProtocolException("read - read return -1");
				}
				offset += numRead;	
				length -= numRead;
				if (length == 0) {
					return;
				}
			}
		} catch (SocketTimeoutException e) {
			throw new ProtocolException("read - Socket timeout");
		} catch (IOException e) {
			throw new ProtocolException("read - IOException");
		} 
	}

	@Override
	public void write(byte[] data, int offset, int length) throws ProtocolException {
		writeFlush(data, offset, length, true);
	}

	@Override
	public void writeFlush(byte[] data, int offset, int length, boolean flush) throws ProtocolException {
		try {
			output.write(data, offset, length);
			if(flush){
				output.flush();
			}
		} catch (IOException e) {
			throw new ProtocolException("write error");
		}
	}

	@Override
	public void writeBuffer(ByteBuffer data) throws ProtocolException {
		// Writes limit bytes from the start of the backing array and ignores position. array()
		// throws for read-only buffers or buffers without an array.
		writeFlush(data.array(), data.arrayOffset(), data.limit(), true);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("UVSTransportSocket=[").append(socket).append("]");
		return b.toString();
	}
}
