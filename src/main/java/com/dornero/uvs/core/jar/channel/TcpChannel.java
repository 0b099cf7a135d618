/*
 * Opens a TCP stream connection on the loopback address, either as a server that accepts on a
 * background thread or as a client that connects on a background thread. The port arrives as text
 * and is parsed before the mode is checked. An accepted or connected socket is stored in socket,
 * which both stream getters read, and each new accept closes the one before it. Listener callbacks
 * run on the worker threads and are skipped when the listener is null. close closes the server
 * socket so accept() throws, joins the accept thread, and then closes the current socket.
 */
package com.dornero.uvs.core.jar.channel;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class TcpChannel implements Channel2{
	
	
	ServerSocket serverSocket = null;
	/**
	 * Holds the connection whose streams the getters return; client mode creates it in listen, and
	 * server mode replaces it on every accept.
	 */
	Socket socket = null;
	Channel2.ChannelEvents listener;
	
	boolean serverMode = false;
	TcpAcceptThread acceptThread;
	
	void setListener(Channel2.ChannelEvents newListener) {
		this.listener = newListener;
	}
	
	
	public void setServerMode(boolean serverMode) {
		this.serverMode = serverMode;
	}
	
	@Override
	public void close(){
		// A channel that started accepting releases its server socket, and any channel releases
		// its current socket. The server socket is closed first because accept() must throw for
		// the accept loop to end and for the join in stopAccepting to return.
		if (acceptThread != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			acceptThread.stopAccepting();
			// Cleared only in server mode, after the accept thread has ended; handleAccepted and
			// TcpConnectThread copy the field into a local and skip the call when it is null.
			listener = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public RemoteChannelInfo listen(String port) {
		// For example "8080" parses to 8080, while "80a" turns into IllegalArgumentException; this
		// runs in both modes.
		int portNum = 0;
		try {
			portNum = Integer.parseInt(port);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException(" not a valid port : " + port);
		}
		
		if (serverMode) {
			// A live server keeps its port: the requested port is ignored and the bound port is
			// reported.
			if (serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed()) {
				Log.e("eng-ch-rch", "start : server was already bound");
				RemoteChannelInfo info = new RemoteChannelInfo();
				info.setPort(serverSocket.getLocalPort());
				return info;
			}
			try {
				serverSocket = new ServerSocket();
				// Set before bind, since the option has defined effect only on an unbound socket.
				serverSocket.setReuseAddress(true);
				// Bound to the loopback address that TcpConnectThread connects to, so only this
				// device reaches it.
				SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(null), portNum);
				serverSocket.bind(socketAddress);
				acceptThread = new TcpAcceptThread(serverSocket);
				acceptThread.startAccepting();
				
				RemoteChannelInfo info = new RemoteChannelInfo();
				// getLocalPort gives the real port, so listen("0") reports the port the system
				// chose.
				info.setPort(serverSocket.getLocalPort());
				return info;
			} catch (IOException e) {
				e.printStackTrace();
				// On this path bind or setup failed before the accept thread was created, so only
				// the server socket needs closing before null is returned.
				try {
					if (serverSocket != null)
						serverSocket.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			return null;
		} else {
			// Stored before the thread starts because TcpConnectThread connects this field.
			socket = new Socket();
			
			new TcpConnectThread(portNum).start();
			return null;
		}
	}
	
	private void handleAccepted(Socket thisSocket) {
		Socket previous = this.socket;
		if (previous != null) {
			try {
				previous.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.socket = thisSocket;
		// Read once into a local so a null check and the call see the same value even if close
		// clears the field meanwhile.
		Channel2.ChannelEvents listener = this.listener;
		if (listener != null) {
			listener.onOpened(this);
		}
	}
	
	class TcpAcceptThread extends Thread {
		ServerSocket serverSocket;
		
		TcpAcceptThread(ServerSocket serverSocket) {
			this.serverSocket = serverSocket;
		}
		
		void startAccepting() {
			start();
		}
		
		void stopAccepting() {
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Dropped only after join, once run() can no longer use it.
			serverSocket = null;
		}
		
		@Override
		public void run() {
			while(true) {
				try {
					Socket thisSocket = serverSocket.accept();
					handleAccepted(thisSocket);
				} catch (IOException e) {
					e.printStackTrace();
					// Any accept failure ends the loop, including the one close() causes by
					// closing the server socket.
					break;
				}
			}
		}
	}
	
	class TcpConnectThread extends Thread {
		int port;
		public TcpConnectThread(int port) {
			this.port = port;
		}
		@Override
		public void run() {
		try {
			// getByName(null) returns the loopback address, the same address the server side
			// binds.
			InetAddress serverAddr = InetAddress.getByName(null);
			socket.connect(new InetSocketAddress(serverAddr, port));
			Channel2.ChannelEvents listener = TcpChannel.this.listener;
			if (listener != null) {
				listener.onOpened(TcpChannel.this);
			}
			return;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after either exception; the close code 1 is the only one this class reports.
		Channel2.ChannelEvents listener = TcpChannel.this.listener;
		if (listener != null) {
			listener.onClosed(TcpChannel.this, 1);
		}
		
		}
	}
	

	@Override
	public InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			// When the socket throws, null is returned, so callers must check the result.
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	
	@Override
	public OutputStream getOutputStream() {
		OutputStream outputStream = null;
		try {
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream;
	}

}
