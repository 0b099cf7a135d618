/*
 * Runs the control-channel dialogue for one FTP session. Construction sends the greeting, and each
 * processNextCommand call reads one control line and splits it into an upper-cased command name
 * and a right-trimmed argument. It then builds a fresh task bound to the shared session and starts
 * that task on its own thread. Unknown commands and unparsable names are answered with a 502 reply
 * right here, and every other reply comes from the task objects.
 */
package com.dornero.uvs.core.ftp;

import com.dornero.uvs.core.ftp.command.CdupCommand;
import com.dornero.uvs.core.ftp.command.CwdCommand;
import com.dornero.uvs.core.ftp.command.DeleCommand;
import com.dornero.uvs.core.ftp.command.ExistCommand;
import com.dornero.uvs.core.ftp.command.FatCheckCommand;
import com.dornero.uvs.core.ftp.command.FeatCommand;
import com.dornero.uvs.core.ftp.command.IgnoredCommand;
import com.dornero.uvs.core.ftp.command.ListCommand;
import com.dornero.uvs.core.ftp.command.NoopCommand;
import com.dornero.uvs.core.ftp.command.NullCommand;
import com.dornero.uvs.core.ftp.command.OptsCommand;
import com.dornero.uvs.core.ftp.command.PassCommand;
import com.dornero.uvs.core.ftp.command.PasvCommand;
import com.dornero.uvs.core.ftp.command.PlaceholderCommand;
import com.dornero.uvs.core.ftp.command.PwdCommand;
import com.dornero.uvs.core.ftp.command.QuitCommand;
import com.dornero.uvs.core.ftp.command.RetrCommand;
import com.dornero.uvs.core.ftp.command.SizeCommand;
import com.dornero.uvs.core.ftp.command.StorageSizeCommand;
import com.dornero.uvs.core.ftp.command.StoreCommand;
import com.dornero.uvs.core.ftp.command.SystemCommand;
import com.dornero.uvs.core.ftp.command.TypeCommand;
import com.dornero.uvs.core.ftp.command.UftpTask;
import com.dornero.uvs.core.ftp.command.UserCommand;

/**
 * Manages command-response for active sessions. 
 */
public class CommandHandler
{
  /**
   * The one session every created task is bound to; its connection carries both the greeting and
   * the 502 replies.
   */
  private SessionThread session;
  
  public CommandHandler(SessionThread session)
  {
    this.session = session;
    // The greeting is written during construction, before any line is read, so creating the
    // handler is what opens the dialogue with the client.
    this.session.getConnection().writeLine("220 UVS FTP Server Ready\r\n");
  }

  /**
   * Returns true only when a task thread was started. It returns false when readControlLine gives
   * null, when the name cannot be parsed, or when the name is unknown. The method does not wait
   * for the task, so two lines read back to back may be handled at the same time.
   */
  public boolean processNextCommand()
  {
    boolean ret = false;
    String received = session.getConnection().readControlLine();

    if (received != null)
    {
      String commandName = parseCommandName(received);
      // parseArgument only uses indexOf, so it works on any non-null line even when the name parse
      // has failed.
      String argument = parseArgument(received);

      if (commandName != null)
      {        
        UftpTask command = createCommand(commandName);
        
        if (command != null)
        {
          // The task gets the argument through setLabel, which is an empty string when the line
          // has no space.
          command.setLabel(argument);
          new Thread(command).start();
          ret = true;
        }
        else
        {
          // Only unknown names are answered here, because a failed name parse has already written
          // its own 502 inside parseCommandName.
          session.getConnection().writeLine("502 Command not recognized\r\n");
        }
      }
    }
    
    return ret;
  }

  /**
   * Takes the text before the first single space, then trims it and upper-cases it, so "retr
   * a.txt" gives "RETR". A line with a leading space, such as " NOOP", splits into ["", "NOOP"].
   * Its first token is empty, so the client gets a 502 and null is returned. An empty line behaves
   * the same way, because "".split(" ") yields one empty token.
   */
  private String parseCommandName(String input)
  {
    String command = null;
    String[] split = input.split(" ");
    
    if (split == null)
    {
      session.getConnection().writeLine("502 Command parse error\r\n");
    }
    else if (split.length < 1)
    {
      session.getConnection().writeLine("502 Command not recognized\r\n");
    }
    else
    {
      String commandName = split[0];
      if (commandName.length() < 1)
      {
        session.getConnection().writeLine("502 Command not recognized\r\n");
      }
      else
      {
        command = commandName.trim().toUpperCase();
      }
    }
    
    return command;
  }

  private String parseArgument(String str)
  {
    String arg;
    int index = str.indexOf(' ');
    if (index == -1)
    {
      arg = "";
    }
    else
    {
      // Everything after the first space is kept, including leading and inner spaces, and only
      // trailing whitespace is removed. "STOR  my file.txt " gives " my file.txt" with its leading
      // space intact.
      arg = str.substring(index + 1).replaceAll("\\s+$", ""); //rtrim
    }
    
    return arg;
  }
  
  /**
   * Matches the upper-cased name exactly and returns null for any name not listed, which the
   * caller answers with 502. A new task instance is made on every call. MKD, RMD, RNFR and RNTO
   * are bound to NoopCommand, NullCommand, IgnoredCommand and PlaceholderCommand rather than to
   * classes of their own.
   */
  private UftpTask createCommand(String commandName)
  {
    UftpTask cmd = null;
    if (commandName.equals("USER"))
    {
      cmd = new UserCommand(session);
    }
    else if (commandName.equals("PASS"))
    {
      cmd = new PassCommand(session);
    }
    else if (commandName.equals("FEAT"))
    {
      cmd = new FeatCommand(session);
    }
    else if (commandName.equals("OPTS"))
    {
      cmd = new OptsCommand(session);
    }
    else if (commandName.equals("SYST"))
    {
      cmd = new SystemCommand(session);
    }
    else if (commandName.equals("TYPE"))
    {
      cmd = new TypeCommand(session);
    }
    else if (commandName.equals("PASV"))
    {
      cmd = new PasvCommand(session);
    }
    else if (commandName.equals("PWD"))
    {
      cmd = new PwdCommand(session);
    }
    else if (commandName.equals("LIST"))
    {
      cmd = new ListCommand(session);
    }
    else if (commandName.equals("CWD"))
    {
      cmd = new CwdCommand(session);
    }
    else if (commandName.equals("CDUP"))
    {
      cmd = new CdupCommand(session);
    }
    else if (commandName.equals("MKD"))
    {
      cmd = new NoopCommand(session);
    }
    else if (commandName.equals("DELE"))
    {
      cmd = new DeleCommand(session);
    }
    else if (commandName.equals("RMD"))
    {
      cmd = new NullCommand(session);
    }
    else if (commandName.equals("RETR"))
    {
      cmd = new RetrCommand(session);
    }
    else if (commandName.equals("STOR"))
    {
      cmd = new StoreCommand(session);          
    }
    else if (commandName.equals("QUIT"))
    {
      cmd = new QuitCommand(session);
    }
    else if (commandName.equals("RNFR"))
    {
      cmd = new IgnoredCommand(session);
    }
    else if (commandName.equals("RNTO"))
    {
      cmd = new PlaceholderCommand(session);
    }
    else if (commandName.equals("SIZE"))
    {
      cmd = new SizeCommand(session);
    }
    else if (commandName.equals("MYSTORAGESIZE"))
    {
      // MYSTORAGESIZE, MYISEXISTFILE and MYISFATFORMAT are names outside the standard FTP command
      // set, and they are dispatched like any other command.
      cmd = new StorageSizeCommand(session);
    }
    else if (commandName.equals("MYISEXISTFILE"))
    {
        cmd = new ExistCommand(session);
    }
    else if (commandName.equals("MYISFATFORMAT"))
    {
        cmd = new FatCheckCommand(session);
    }
                
    return cmd;
  }
}
