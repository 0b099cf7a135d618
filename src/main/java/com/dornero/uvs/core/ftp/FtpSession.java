/*
 * Runs one client session on its own thread: it wraps the accepted socket in a DataConnection,
 * then repeatedly asks a CommandDispatcher built with this session to handle a command until it
 * returns false. Accessors expose the connection, directory and active flag to code holding the
 * session.
 */
package com.dornero.uvs.core.ftp;

import android.util.Log;

import java.net.Socket;

/**
 * Manages a client session, including its control connection and 
 * handles command processing by a CommandDispatcher.
 */
public class FtpSession extends Thread
{
  private DataConnection connection;
  private CommandDispatcher commandHandler;
  private boolean active = false;
  /**
   * Every session starts at "/".
   */
  private String currentDirectory = "/";

  public FtpSession(Socket socket)
  {
    connection = new DataConnection(socket);
  }

  public void closeConnections()
  {
    connection.closeControlSocket();
    connection.closeDataSocket();
  }

  @Override
  public void run()
  {
    Log.i("UFTP", "Session Thread Start..");

    commandHandler = new CommandDispatcher(this);
    while (commandHandler.dispatchCommand());
    // Only the control socket is closed here; closeConnections also closes the data socket.
    connection.closeControlSocket();

    Log.i("UFTP", "Session Thread End...");
  }
  
  public DataConnection getConnection()
  {
    return connection;
  }
  
  public boolean isActive()
  {
    return active;
  }
  
  public void setActive(boolean value)
  {
    active = value;
  }
  
  public String getCurrentDirectory()
  {
    return currentDirectory;
  }
  
  public void setCurrentDirectory(String value)
  {
    currentDirectory = value;
  }
}
