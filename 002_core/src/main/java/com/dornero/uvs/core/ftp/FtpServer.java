/*
 * Accepts FTP control connections on a fixed port and runs each one as a started SessionThread
 * kept in a shared list. startServer binds the socket, creates a "uvs" folder under external
 * storage and gives the data-port acceptor the bound port. It passes that acceptor to the
 * ReadyListener and only then starts the accept loop. stopServer closes every session and the
 * server socket, and the closed socket makes accept throw, which ends run. The Android Context is
 * held statically so that other classes can reach it through getContext.
 */
package com.dornero.uvs.core.ftp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FtpServer extends Thread
{	
	/**
	 * Called once the data-port acceptor has been told the control socket's bound port.
	 */
	public interface ReadyListener
	{
		void onReady(DataPortAcceptor dataQue);
	}

	private static int port = 5903;
	private ServerSocket serverSocket;
	private final List<SessionThread> sessions = new ArrayList<SessionThread>();

	/**
	 * Static, so getContext returns the context of the most recently constructed server to every
	 * caller, including the SD card lookup in StorageFileSystem.
	 */
	private static Context context = null;
	private DataPortAcceptor dataListener = null;
	private ReadyListener listener = null;

	public FtpServer(Context context)
	{
		this.context = context;
	}
	
	public void setListener(ReadyListener l){
		listener = l;
	}
	
	public static Context getContext() {
		return context;
	}
	
	/**
	 * Needs serverSocket to be bound and setListener to have been called first, because both are
	 * dereferenced here.
	 */
	public void attachDataListener(DataPortAcceptor ev) {
		dataListener = ev;
		dataListener.setPort(serverSocket.getLocalPort());
		listener.onReady(dataListener);
	}
	
	/**
	 * If binding throws, stopServer runs and the method returns without attaching the acceptor or
	 * starting the thread. An existing socket skips the bind step.
	 */
	public void startServer(DataPortAcceptor eventListener){

		if (this.serverSocket == null)
		{
			try
			{
				this.serverSocket = new ServerSocket();
				// Address reuse must be set before bind so that the port can be bound again while
				// earlier connections on it are still closing.
				this.serverSocket.setReuseAddress(true);
				this.serverSocket.bind(new InetSocketAddress(port));
				
				File uftproot_path = new File(Environment.getExternalStorageDirectory(), "/uvs");
				uftproot_path.mkdirs();

			} catch (IOException e1)
			{
				e1.printStackTrace();
				stopServer();
				return;
			}
		}

		attachDataListener(eventListener);
		this.start();
	}
	
	public void stopServer()
	{
		terminateSessions();

		try
		{
			if (serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loops on accept until it throws, which is what closing the socket in stopServer causes, and
	 * then logs the end.
	 */
	@Override
	public void run()
	{
		Log.i("UFTP", "UFTPServer Thread start...");
		Socket socket;

		try
		{
			while (true)
			{
				socket = this.serverSocket.accept();
				SessionThread session = new SessionThread(socket);
				session.start();
				registerSession(session);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		Log.i("UFTP", "UFTPServer Thread end...");
	}

	/**
	 * Locks on this, the same lock terminateSessions takes. Finished sessions are pruned only when
	 * a new connection arrives, and join returns at once because those threads are no longer
	 * alive.
	 */
	private void registerSession(SessionThread session)
	{
		synchronized (this)
		{
			List<SessionThread> deadSessions = new ArrayList<SessionThread>();
			for (SessionThread s : sessions)
			{
				if (!s.isAlive())
				{
					Log.d("UFTP", "Cleaning up finished session..");
					
					try
					{
						s.join();
						Log.d("UFTP", "Thread joined..");
						deadSessions.add(s);
						s.close();
					} catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			// Removal happens in a second loop, because removing from sessions while iterating
			// over it would throw ConcurrentModificationException.
			for (SessionThread s : deadSessions)
			{
				sessions.remove(s);
			}

			sessions.add(session);
		}

		Log.d("UFTP", "Registered session...");
	}

	/**
	 * Closes each session but leaves them in the list; they are pruned at the next registration
	 * once their threads have ended.
	 */
	private void terminateSessions()
	{
		Log.d("UFTP", "Terminating " + sessions.size() + " sessions");

		synchronized (this)
		{
			for (SessionThread s : sessions)
			{
				if (s != null)
					s.close();
			}
		}
	}
}
