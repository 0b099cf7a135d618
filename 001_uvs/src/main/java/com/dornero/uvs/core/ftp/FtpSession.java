package com.dornero.uvs.core.ftp;

import android.util.Log;

import java.net.Socket;

/**
 * Manages a client session, including its control connection and 
 * handles command processing by a CommandHandler.
 */
public class SessionThread extends Thread
{
  private DataConnection connection;
  private CommandHandler commandHandler;
  private boolean active = false;
  private String currentDirectory = "/";

  public SessionThread(Socket socket)
  {
    connection = new DataConnection(socket);
  }

  public void close() 
  {
    connection.closeControlSocket();
    connection.closeDataSocket();
  }

  @Override
  public void run()
  {
    Log.i("UFTP", "Session Thread Start..");

    commandHandler = new CommandHandler(this);
    while (commandHandler.processNextCommand());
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
