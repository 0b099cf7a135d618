/*
 * Provides a Connection over a loopback TCP socket, acting as a listening server or a client
 * according to serverMode, which is read by listen. listen takes the port as a decimal string. In
 * server mode it binds a ServerSocket, and TcpAcceptThread passes each accepted socket to
 * onAccepted. In client mode TcpConnectThread connects in the background. Both paths store the
 * live socket in socket and report through the listener, and close nulls the listener so that
 * later accepts or connect results are checked against null and not reported.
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
import java.net.UnknownHostException;

public class TcpChannel implements Connection
{
	ServerSocket serverSocket = null;
	Socket socket = null;
	boolean serverMode = false;

	ChannelEventListener listener;
	TcpAcceptThread acceptThread;
	
	void setListener(ChannelEventListener listener)
	{
		this.listener = listener;
	}
	
	public void setServerMode(boolean status)
	{
		serverMode = status;
	}

	@Override
	public void close()
	{
		// A channel that started an accept thread also tears that thread down here.
		if ( acceptThread != null )
		{
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			acceptThread.stopAccepting();
			listener = null;
		}
		if ( socket != null )
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ChannelInfo listen(String address)
	{
		ChannelInfo channelInfo = null;
		
		int port;
		
		try{
			// A non-numeric address such as "abc" becomes an IllegalArgumentException; in server
			// mode "0" parses and lets the system choose the port.
			port = Integer.parseInt(address);
		}catch (NumberFormatException e)
		{
			throw new IllegalArgumentException(" not a valid port : "+address);
		}
		
		// A server socket that is still bound and open is reused; one left closed by an earlier
		// close or a failed bind falls through and is replaced.
		if ( serverMode )
		{
			// start server
			if ( serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed() )
			{
				Log.e("eng-ch-rch","start : server was already bound");
				channelInfo = new ChannelInfo();
				channelInfo.setPort( serverSocket.getLocalPort() );
			}
			else
			{
				try {
					serverSocket = new ServerSocket();
					// Address reuse is set before bind, where it takes effect, so a recently freed
					// port can be bound again.
					serverSocket.setReuseAddress(true);
					// Bound to the loopback address that TcpConnectThread connects to, so only this
					// device reaches it.
					serverSocket.bind( new InetSocketAddress(InetAddress.getByName(null), port) );
					// accept	
					acceptThread = new TcpAcceptThread(serverSocket);
					acceptThread.startAccepting();
					
					channelInfo = new ChannelInfo();
					// getLocalPort reports the port actually bound, so listen("0") returns the
					// port the system chose.
					channelInfo.setPort( serverSocket.getLocalPort() );
				} catch (IOException e) {
					// On failure the half-made socket is closed and listen returns null.
					e.printStackTrace();
					try {
						if ( serverSocket != null )
							serverSocket.close();
					} catch (IOException ce) {
						ce.printStackTrace();
					}
				}
			}
		}
		else
		{
			// In client mode listen returns null; the result comes later as onReady or as onClosed
			// with code 1.
			socket = new Socket();			
			(new TcpConnectThread(port)).start();
		}
		
		return channelInfo;
	}

	class TcpAcceptThread extends Thread
	{
		ServerSocket serverSocket;

		TcpAcceptThread(ServerSocket serverSocket)
		{
			this.serverSocket = serverSocket;
		}

		void startAccepting()
		{
			this.start();
		}

		void stopAccepting()
		{
			this.interrupt();
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}

		public void run()
		{
			try {
				while (true)
				{
					Socket socket = serverSocket.accept();
					onAccepted(socket);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void onAccepted(Socket socket)
	{
		this.socket = socket;
		if ( listener != null )
		{
			listener.onReady(this);
		}
	}

	@Override
	public InputStream getInputStream()
	{
		InputStream is = null;
		try {
			is = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return is;
	}

	@Override
	public OutputStream getOutputStream()
	{
		OutputStream os = null;
		try {
			os = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return os;
	}
	
	class TcpConnectThread extends Thread
	{
		int port;
		
		public TcpConnectThread(int port)
		{
			this.port = port;
		}
		
		public void run()
		{			
			try {
				socket.connect( new InetSocketAddress( InetAddress.getByName(null), port ));
				if ( listener != null )
				{
					listener.onReady(TcpChannel.this);
				}
				return;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if ( listener != null )
				listener.onClosed(TcpChannel.this,1);
		}
	}
}
