/*
 * Carries one FTP session's traffic: a control socket for text replies and commands, and a
 * separate data socket for listings and file bodies. The data socket is set up in passive style:
 * listen opens a server socket on a system-chosen port, the client is told that port, and
 * acceptDataConnection waits for the client and then closes the listener. sendFile and receiveFile
 * stream file contents over the data socket, and throw exceptions whose messages are ready-made
 * FTP replies that callers send back on the control socket. Most failures are logged and reported
 * through return values rather than thrown.
 */
package com.dornero.uvs.core.ftp;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DataConnection {
	private ServerSocket serverSocket;
	private Socket dataSocket;
	private Socket controlSocket;
	private BufferedReader controlReader;
	/**
	 * 64 KiB, used both as the control write buffer and as the chunk size for file transfers.
	 */
	private int bufferSize = 64*1024;
	private String encoding = "UTF-8"; 

	public DataConnection(Socket controlSocket) {
		this.controlSocket = controlSocket;
	}
	
	public void closeControlSocket() {
		try {
			if (controlSocket != null) {
				controlSocket.close();
				controlSocket = null;
			}
		} catch (IOException cause) {
			cause.printStackTrace();
		}
	}
	
	/**
	 * Encodes the reply as UTF-8 and falls back to the platform default charset if that encoding
	 * is unavailable.
	 */
	public void writeLine(String data) {
		byte[] bytes = null;

		try {
			bytes = data.getBytes(encoding);
		} catch (UnsupportedEncodingException cause) {
			cause.printStackTrace();
			bytes = data.getBytes();
		}
		
		writeBytes(bytes);
	}
	
	/**
	 * An IOException closes the control socket, so every later write or read only logs "Invalid
	 * Data Socket" instead of touching a dead socket.
	 */
	private void writeBytes(byte[] data) {		
		if (controlSocket == null) {
			Log.e("UFTP", "Invalid Data Socket...");
		} else {
			try {
				OutputStream out = controlSocket.getOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(out, bufferSize);
				bos.write(data);
				bos.flush();
			} catch (IOException cause) {
				cause.printStackTrace();
				closeControlSocket();
			}
		}
	}
	
	/**
	 * The reader is created once and reused, so bytes it has buffered past one line are kept for
	 * the next call. Returns "" when there is no control socket or a read fails, and null once the
	 * client closes the stream.
	 */
	public String readControlLine() {
		String readLine = "";
		if (controlSocket == null) {
			Log.e("UFTP", "Invalid Data Socket...");
		} else {
			try {
				if (controlReader == null)
					controlReader = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()), 8192);
				readLine = controlReader.readLine();
			} catch (IOException cause) {
				cause.printStackTrace();
				closeControlSocket();
			}
		}
		return readLine;
	}
	
	private void closeServerSocket() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException cause) {
			cause.printStackTrace();
		}
	}
	
	public void closeDataSocket() {
		try {
			if (dataSocket != null) {
				dataSocket.close();
				dataSocket = null;
			}
		} catch (IOException cause) {
			cause.printStackTrace();
		}
	}
	
	/**
	 * Port 0 lets the system pick a free port, with a backlog of 5. Any earlier listener is closed
	 * first. Returns 0 on failure, which PasvCommand treats as "couldn't open a port".
	 */
	public int listen(){
		int port = 0;
		try {
			closeServerSocket();
			serverSocket = new ServerSocket(0, 5);
			port = serverSocket.getLocalPort();
		} catch(IOException cause) {
			cause.printStackTrace();
			closeServerSocket();
		}
		return port;
	}
	
	/**
	 * Blocks until the client connects to the port given out by listen. The listener is closed
	 * whether or not the accept worked, so a new listen is needed before each data transfer.
	 */
	public boolean acceptDataConnection() {
		boolean ret = true;
		try {
			dataSocket = serverSocket.accept();
		} catch (IOException cause) {
			cause.printStackTrace();
			ret = false;
		}
		closeServerSocket();
		return ret;
	}

	public InetAddress getLocalAddress() {
		return controlSocket.getLocalAddress();
	}
	
	/**
	 * Returns false when no data connection was accepted or the write fails; the caller turns that
	 * into an error reply.
	 */
	public boolean writeDataRange(byte[] data, int start, int len) {
		boolean ret = false;
		if (dataSocket == null) {
			Log.e("UFTP", "Invalid Data Socket...");
		} else {
			try {
				dataSocket.getOutputStream().write(data, start, len);
				ret = true;
			}catch(IOException cause) {
				cause.printStackTrace();
				Log.e("UFTP", "Error send Data...");
			}
		}
		return ret;
	}
	
	public boolean writeData(byte[] data, int len){
		return writeDataRange(data,0,len);
	}
	
	public boolean writeDataString(String data){
		boolean ret = false;
		try {
			byte[] bytes = data.getBytes(encoding);; 
			ret = writeDataRange(bytes, 0, bytes.length);
		} catch (UnsupportedEncodingException cause) {
			cause.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads the file in chunks of up to 64 KiB and writes each one to the data socket. A failed
	 * write aborts with a 426 message, so callers can send the exception message as the reply.
	 */
	public void sendFile(File file) throws Exception {
		if (!file.exists())
			throw new Exception("550 File does not exist\r\n");
		if (!file.canRead())
			throw new Exception("550 File can not read\r\n");
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buf = new byte[bufferSize];
			int len = 0;
			while((len=fis.read(buf)) != -1) {
				if (writeData(buf, len) == false) {
					throw new Exception("426 Data socket error\r\n");
				}
			}
		}catch(FileNotFoundException e) {
			throw new Exception("550 File not found\r\n");
		}catch(IOException e) {
			throw new Exception("425 Network error\r\n");
		}finally{
			if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Return codes: -2 when there is no connected data socket, 0 when the read throws, -1 at end
	 * of stream, otherwise the number of bytes read.
	 */
	public int readData(byte[] buffer) {
		int size = -2;
		if (dataSocket == null) {
			Log.d("UFTP", "Inavalid socket...");
		} else if (dataSocket.isConnected() == false){
			Log.d("UFTP", "unconnected socket...");
		} else {
			try {
				InputStream is = dataSocket.getInputStream();
				// keep reading until something arrives or the stream ends
				while((size=is.read(buffer, 0, buffer.length)) == 0);
			} catch(IOException cause) {
				cause.printStackTrace();
				size = 0;
			}
		}
		return size;
	}

	/**
	 * Maps readData's codes to outcomes: -1 is a normal end of upload, 0 becomes 426, and -2
	 * becomes 425. Each chunk is flushed to the file before the next read.
	 */
	public void receiveFile(File file) throws Exception {
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			byte[] buffer = new byte[bufferSize];
			int size = 0;

			while(true){
				size = readData(buffer);
				if (size == -1) {
					break;
				} else if (size == 0) {
					throw new Exception("426 Couldn't receive data\r\n");
				} else if (size == -2) {
					throw new Exception("425 Couldn't connect data socket\r\n");
				} else {
					try {
						fOut.write(buffer, 0, size);
						fOut.flush();
					} catch (IOException e) {
						Log.e("UFTP", e.getMessage());
						throw new Exception("452 File IO problem\r\n");
					}
				}
			}
		} catch(FileNotFoundException e) {
			throw new Exception("451 Couldn't open file\r\n");
		} catch(IOException e) {
			throw new Exception("425 Network error\r\n");
		}finally{
			if (fOut != null){
				fOut.close();
			}
		}

	}
}
