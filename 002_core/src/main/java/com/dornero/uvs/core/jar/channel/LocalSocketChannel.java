/*
 * Provides a Connection over an Android local socket, acting as a server or a client according to
 * serverMode, which defaults to client and is read by listen. In server mode listen binds a
 * LocalServerSocket and starts LocalAcceptThread, whose loop hands each accepted socket to
 * onAccepted. In client mode it starts LocalConnectThread, which connects in the background.
 * Either path stores the live socket in socket and calls the listener's onReady, after which the
 * caller takes the streams from that socket. close stops the accept thread and closes the current
 * socket.
 */
package com.dornero.uvs.core.jar.channel;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

public class LocalSocketChannel implements Connection
{
	LocalServerSocket serverSocket = null;
	/**
	 * Holds the connection the streams come from; in server mode each accepted connection replaces
	 * the previous one.
	 */
	LocalSocket socket = null;
	boolean serverMode = false;

	ChannelEventListener listener;	
	LocalAcceptThread acceptThread;


	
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
		if ( acceptThread != null )
		{
			try {
				// The server socket is closed before the thread is joined because run checks no
				// interrupt flag; its loop ends only when accept throws IOException.
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			acceptThread.stopAccepting();
			// Clearing both fields lets a later listen bind again instead of taking the
			// already-bound branch.
			acceptThread = null;
			serverSocket = null;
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
				
		if ( serverMode )
		{
			// start server
			if ( serverSocket != null )
			{
				Log.e("RemoteChannelLocalSocket","server was already bound");
				channelInfo = new ChannelInfo();
				channelInfo.setLocalSocketName(address);
			}
			else
			{
				try {
					serverSocket = new LocalServerSocket(address);
					// accept	
					acceptThread = new LocalAcceptThread(serverSocket);
					acceptThread.startAccepting();
					
					channelInfo = new ChannelInfo();
					channelInfo.setLocalSocketName(address);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Client mode returns null at once; the outcome arrives later as onReady, or as
			// onClosed with code 1 when connect throws.
			socket = new LocalSocket();			
			(new LocalConnectThread(address)).start();
		}
		
		return channelInfo;
	}

	class LocalAcceptThread extends Thread
	{
		LocalServerSocket serverSocket;

		LocalAcceptThread(LocalServerSocket serverSocket)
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
		}

		public void run()
		{
			try {
				while (true)
				{
					LocalSocket socket = serverSocket.accept();
					onAccepted(socket);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void onAccepted(LocalSocket socket)
	{
		this.socket = socket;
		listener.onReady(this);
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
	
	class LocalConnectThread extends Thread
	{
		String address;
		
		public LocalConnectThread(String address)
		{
			this.address = address;
		}
		
		public void run()
		{			
			try {
				socket.connect( new LocalSocketAddress( address ));
				listener.onReady(LocalSocketChannel.this);
				return;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			listener.onClosed(LocalSocketChannel.this,1);
		}
	}
}
