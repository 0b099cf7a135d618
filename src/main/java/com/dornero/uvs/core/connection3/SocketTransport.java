/*
 * Wraps a connected TCP socket as a ConnectionSource that moves whole byte ranges through buffered
 * streams. open must run first, because read and write throw ProtocolException while their streams
 * are still null. open sets the read timeout and linger, builds both streams and records the
 * peer's host address. read blocks until the full range has arrived, while writeData can leave
 * bytes in the output buffer until a later flushing write.
 */
package com.dornero.uvs.core.connection3;

import com.dornero.uvs.core.connection.ProtocolException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Scanner;

public class SocketTransport implements ConnectionSource {

	private Socket socket = null;
	private BufferedInputStream input = null;
	private BufferedOutputStream output = null;

	private String hostAddress;

	public SocketTransport(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void open() {
		try {
			// The 5 second read timeout makes read fail with ProtocolException instead of
			// blocking forever.
			socket.setSoTimeout(5 * 1000);
		} catch (SocketException e) {
			// Each step returns early on failure after printing the trace, so later steps are
			// skipped: a failed timeout call leaves both streams and hostAddress null.
			e.printStackTrace();
			return;
		}
			
		try {			
			// With linger on, close blocks for up to 3 seconds while unsent data is still being
			// delivered, instead of returning at once.
			socket.setSoLinger(true, 3);			
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			input = new BufferedInputStream(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		try {
			output = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		hostAddress = socket.getInetAddress().getHostAddress();
	}

	@Override
	public void close() {
		try {
			if(socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getAddress() {
		// Null until open has completed every step.
		return hostAddress;
	}

	@Override
	public int getPort() {
		// The peer's remote port, taken from the socket itself, so it is readable before open.
		return socket.getPort();
	}

	/**
	 * The peer's hardware address as the kernel's ARP table holds it (a hotspot client's entry),
	 * or "" when the table has none, as for a link over loopback. Readable before open.
	 */
	@Override
	public String getMac() {
		String peer = socket.getInetAddress().getHostAddress();
		try {
			Scanner scanner = new Scanner(new File("/proc/net/arp"));
			while (scanner.hasNextLine()) {
				// IP address, HW type, flags, HW address, mask, device
				String[] fields = scanner.nextLine().trim().split("[ \t]+");
				if (fields.length > 3 && fields[0].equals(peer)) {
					scanner.close();
					return fields[3];
				}
			}
			scanner.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void setTimeout(int milliSec) throws ProtocolException {
		// With no socket this does nothing and throws nothing.
		if(socket != null)
			try {
				socket.setSoTimeout(milliSec);
			} catch (SocketException e) {
				e.printStackTrace();
				throw new ProtocolException("setSoTimeout SocketException error!!");
			}
	}

	@Override
	public void read(byte[] p_recvData, int p_offset, int p_length)
			throws ProtocolException {

		int ret = 0;
		if (input == null) {
			throw new ProtocolException("read - stream not open");
		}
		// Loops because one stream read may return fewer bytes than asked: asking for 10 and
		// getting 4 moves the offset by 4 and asks for the remaining 6, until the count reaches
		// zero.
		do {
			try {
				ret = input.read(p_recvData, p_offset, p_length);

				if (ret == -1) {
					// -1 means the peer closed its side, so the range can never be filled.
					throw new ProtocolException("read - read return -1");
				}

			} catch (SocketTimeoutException e) {
				// Reached when no byte arrives within the socket timeout; this catch sits before
				// the IOException one, which would otherwise take it as a subclass.
				throw new ProtocolException("read - Socket timeout");

			} catch (IOException e) {
				throw new ProtocolException("read - IOException");
			}

			p_offset += ret;
			p_length -= ret;

		} while (p_length != 0);
	}

	@Override
	public void write(byte[] p_sendByte, int p_offset, int p_length)
			throws ProtocolException {
		writeData(p_sendByte, p_offset, p_length, true);
	}

	@Override
	public void writeData(byte[] p_sendByte, int p_offset, int p_length,
			boolean p_flushNow) throws ProtocolException {
		if (output == null) {
			throw new ProtocolException("write - stream not open");
		}
		try {
			output.write(p_sendByte, p_offset, p_length);
			// With p_flushNow false the bytes may stay in BufferedOutputStream until a later
			// flushing write or until its buffer fills.
			if (p_flushNow) {
				output.flush();
			}
		} catch (IOException e) {
			throw new ProtocolException("write error");
		}
	}

	@Override
	public void write(ByteBuffer p_buf) throws ProtocolException {
		// Sends limit bytes from the backing array's start, so position is ignored and the buffer
		// must be array-backed; a heap buffer with limit 20 sends its first 20 bytes.
		writeData(p_buf.array(), p_buf.arrayOffset(), p_buf.limit(), true);
	}

	public String toString() {
		return "UVSTransportSocket=[" + socket + "]";
	}

	@Override
	public int getType() {
		// 0: socket transport
		return 0;
	}
}
