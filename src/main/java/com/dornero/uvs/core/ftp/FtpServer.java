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

/**
 * <pre>
 * @class FtpServer
 * @brief UVS ftp server process
 * @details The FtpServer is responsible for running the common functionalities such as 
 * setting up the session and listen to client request on it
 * </pre> 
 */


public class FtpServer extends Thread {
	
	 /**
	 * This PORT Number to identify the FTP-server.
	 * ControlChannel uses the PORT number to listen 
	 * an incoming client stream data.
	 */
	private static int  PORT = 5903;
	/**
	 * ServerSocket is used by a server, It listens and accepts 
	 * socket connection from the client.
	 */
	private ServerSocket serverSocket;
	/**
	 * application context passed to the constructor
	 */
	private static Context appContext;
    /** 
    * @details Control sessions started for accepted client connections.
    */ 
	private final List<FtpSession> sessions = new ArrayList<FtpSession>();
	/**
	 * @details File transfer info handed to the listener once the server port is known
	 */	
	private FileTransferInfo fileAccess = null;
	
	
	/**
	 * @details Checks the server event
	 */
	private ServerListener listener = null;	

	public void setListener(ServerListener listener)
	{
		this.listener = listener;
	}
	
    /** 
    * @param context the application context
    */	
    public FtpServer(Context context){
    	appContext = context;
    }
    
    /** 
    * @return the context passed to the last created server
    */	
    public static Context getContext(){
        return appContext;	
    	
    }
    
    /** 
    * @details Stores the file transfer info, sets the server port on it and notifies the listener
    */	
	public void attachFileAccess(FileTransferInfo fileAccess)
	{
		this.fileAccess = fileAccess;
		this.fileAccess.setPort(serverSocket.getLocalPort());
			
		listener.onFileAccessReady(this.fileAccess);
	}
    
    /** 
    * @details Opens the server socket if needed and starts the accept thread
    */	
	public void startServer(FileTransferInfo fileAccess){
		
		if (serverSocket == null) {
			try {
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(PORT));
				File f = new File(Environment.getExternalStorageDirectory(),
						"/uvs");
				f.mkdirs();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				Log.e("UFTP", "Could not open server port " + PORT, ioe);
				stopServer();
				return;
			}
		}
		attachFileAccess(fileAccess);
		this.start();
		
	} 
	
    /** 
    * @brief This method is called when the sending activity want to stop.
    */	
	public void stopServer()
	{
		// wait for control session termination.
		terminateSessions();
		try
		{ 
			if (serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
    /** 
    * @details This thread listens to incoming client requests by calling accept().
    * For each accepted connection a new control session thread is started.
    */		
	@Override
	public void run() {
	    Log.i("UFTP", "UFTPServer Thread start...");
		
		try {
			
			while(true){
				Socket client = serverSocket.accept();
				FtpSession controlSession = new FtpSession(client);
				controlSession.start();
				registerSession(controlSession);
				
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}	
		Log.i("UFTP", "UFTPServer Thread end...");
	}
	
	/** 
	@details Cleans up finished sessions and registers the new one
	*/	
	private void registerSession(FtpSession session){

		synchronized(this){
			
			// cleanup finished sessions
			List<FtpSession> finished = new ArrayList<FtpSession>();
			for (FtpSession s : sessions){
			    if (!s.isAlive()) {
			        Log.d("UFTP", "Cleaning up finished session..");
			        try {
			            s.join();
			            Log.d("UFTP", "Thread joined..");
			            finished.add(s);

			            // close connections to release ports
			            s.closeConnections();

			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			    }
			}
			
			// remove all finished sessions from active list
			for (FtpSession s : finished) {
			    sessions.remove(s);
			}

			// register the new session
			sessions.add(session);
		}
	
		Log.d("UFTP", "Registered session...");
	}
	
	/**
	 * Terminate all active control sessions
	 */
	private void terminateSessions(){

		Log.d("UFTP", "Terminating " + sessions.size() + " sessions");
		
    	synchronized (this) {
		
			// terminate all sessions
			for (FtpSession s : sessions){
			    if (s != null) {
			        // close all internal connections to release ports
			        s.closeConnections();
			    }
			}
    	}
	
	}

	public interface ServerListener {
		public void onFileAccessReady(FileTransferInfo fileAccess);
	}
}
