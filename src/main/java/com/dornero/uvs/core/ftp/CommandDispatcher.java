package com.dornero.uvs.core.ftp;

import com.dornero.uvs.core.ftp.command.CdupCommand;
import com.dornero.uvs.core.ftp.command.Command;
import com.dornero.uvs.core.ftp.command.CwdCommand;
import com.dornero.uvs.core.ftp.command.DeleCommand;
import com.dornero.uvs.core.ftp.command.ExistCommand;
import com.dornero.uvs.core.ftp.command.FatCommand;
import com.dornero.uvs.core.ftp.command.FeatCommand;
import com.dornero.uvs.core.ftp.command.ListCommand;
import com.dornero.uvs.core.ftp.command.MkdCommand;
import com.dornero.uvs.core.ftp.command.OptsCommand;
import com.dornero.uvs.core.ftp.command.PassCommand;
import com.dornero.uvs.core.ftp.command.PasvCommand;
import com.dornero.uvs.core.ftp.command.PwdCommand;
import com.dornero.uvs.core.ftp.command.QuitCommand;
import com.dornero.uvs.core.ftp.command.RetrCommand;
import com.dornero.uvs.core.ftp.command.RmdCommand;
import com.dornero.uvs.core.ftp.command.RnfrCommand;
import com.dornero.uvs.core.ftp.command.RntoCommand;
import com.dornero.uvs.core.ftp.command.SizeCommand;
import com.dornero.uvs.core.ftp.command.StorCommand;
import com.dornero.uvs.core.ftp.command.StorageSizeCommand;
import com.dornero.uvs.core.ftp.command.SystCommand;
import com.dornero.uvs.core.ftp.command.TypeCommand;
import com.dornero.uvs.core.ftp.command.UserCommand;

/**
 * <pre>
 * 
 * @class CommandDispatcher
 * @brief ftp command dispatcher class
 * @details 
 * This class reads client commands (ftp-cmd) from the control connection
 * and creates the matching command objects.
 * </pre>
 */
public class CommandDispatcher {
	/**
	 * Retain a reference to the handler for sending replies back to the
	 * client
	 */
	private  FtpSession session = null;
	
	
	public CommandDispatcher(FtpSession session){
		this.session = session;
		
		this.session.getConnection().sendLine("220 UVS FTP Server Ready\r\n");
	}
	
	/**
	 * It reads a raw request and creates a command from it. Implements the Command Pattern
	 *  
	 * @return false if the request could not be read, parsed or mapped to a command
	 */
	public boolean dispatchCommand(){
		
		String rawRequest = session.getConnection().readControlLine();
		
		if (rawRequest == null){
			return false;
		}

		String command = parseCommand(rawRequest);
		String arg = parseArgument(rawRequest);

		if (command == null){
			return false;
		}

		Command cmd = createCommand(command);
		
		if (cmd == null){
			session.getConnection().sendLine("502 Command not recognized\r\n");
			return false;
		}
		
		cmd.setArgument(arg);

		/*
		 * run the command on its own thread.
		 */
		
		new Thread(cmd).start();
		return true;
	}

	/**
	 * Extracts the command from the raw request
	 * @param rawRequest the raw request line
	 * @return the command extracted and stripped of whitespace, otherwise null
	 */
	private String parseCommand(String rawRequest) {
		
		// process request
		String tokens[] = rawRequest.split(" ");

		// success?
		if (tokens != null && tokens.length >= 1) {

			// get command piece
			String command = tokens[0];
			if (command.length() < 1) {

				session.getConnection().sendLine("502 Command not recognized\r\n");

				return null;
			} else {

				return command.trim().toUpperCase();
			}

		} else if (tokens != null && tokens.length == 0){

			session.getConnection().sendLine("502 Command not recognized\r\n");
			return null;

		} else {

			// send response to remote
			session.getConnection().sendLine("502 Command parse error\r\n");

			// stop processing request
			return null;
		}
	}

	private String parseArgument(String rawRequest) {

		// parse arg
		String arg = "";

		int spacePos = rawRequest.indexOf(' ');
		if (spacePos != -1) {
			arg = rawRequest.substring(spacePos + 1);
			arg = arg.replaceAll("\\s+$", "");

		}
		return arg;

	}
	
	/**
	 * Creates the command object for the given command name
	 *
	 * @param commandName the name of the command to be created
	 * @return the command created, otherwise null
	 */
	private Command createCommand(String commandName){
		Command c = null;
				
		if(commandName.equals("USER")){
			c = new  UserCommand(session);
		}else if(commandName.equals("PASS")){
			c = new PassCommand(session);
		}else if(commandName.equals("FEAT")){
			c = new FeatCommand(session);
		}else if(commandName.equals("OPTS")){
			c = new OptsCommand(session);			
		}else if(commandName.equals("SYST")){
			c = new SystCommand(session);
		}else if(commandName.equals("TYPE")){
			c = new TypeCommand(session);
		}else if(commandName.equals("PASV")){
			c = new PasvCommand(session);
		}else if(commandName.equals("PWD")){
			c = new PwdCommand(session);
		}else if(commandName.equals("LIST")){
			c = new ListCommand(session);
		}else if(commandName.equals("CWD")){
			c = new CwdCommand(session);
		}else if(commandName.equals("CDUP")){
			c = new CdupCommand(session);		
		}else if(commandName.equals("MKD")){
			c = new MkdCommand(session);			
		}else if(commandName.equals("DELE")){			
			c = new DeleCommand(session);
		}else if(commandName.equals("RMD")){
			c = new RmdCommand(session);			
		}else if(commandName.equals("RETR")){
			c = new RetrCommand(session);			
		}else if(commandName.equals("STOR")){			
			c  = new StorCommand(session);			
		}else if(commandName.equals("QUIT")){
			c = new QuitCommand(session);			
		}else if(commandName.equals("RNFR")){
			c = new  RnfrCommand(session); 		
		}else if(commandName.equals("RNTO")){
			c = new RntoCommand(session);		
		}else if(commandName.equals("SIZE")){
			c = new SizeCommand(session);			
		}else if(commandName.equals("MYSTORAGESIZE")){			
			c = new StorageSizeCommand(session);			
		}else if(commandName.equals("MYISEXISTFILE")){
			c = new ExistCommand(session);			
		}else if(commandName.equals("MYISFATFORMAT")){
			c = new FatCommand(session);			
		}
		return c;
	}
}
