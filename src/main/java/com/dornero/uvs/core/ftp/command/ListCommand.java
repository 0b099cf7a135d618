/*
 * Handles LIST: builds a text listing of the current directory or of the named path, then sends it
 * over the data connection between a 150 and a 226 reply. Failures before the transfer and during
 * it are both reported on the control connection.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

public class ListCommand extends Command {
	public ListCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		Log.d("UFTP", "LIST param : "+argument);
		String listing;
		try {
			StoragePath fs;
			if (argument.equals("")) {
				fs = new StoragePath(session.getCurrentDirectory());
			} else {
				if (argument.contains("*"))
					throw new Exception("550 LIST does not support wildcards\r\n");
				fs = new StoragePath(session.getCurrentDirectory(), argument);
			}
			listing = fs.getListing();
		} catch(Exception e) {
			String reply = e.getMessage();
			// Passes on any message that is already a reply, meaning three digits and a space such
			// as "550 ...", and replaces anything else with a generic 550.
			if (reply == null || !reply.matches("(?s)\\d{3} .*"))
				reply = "550 LIST failed\r\n";
			session.getConnection().sendLine(reply);
			Log.e("UFTP", "LIST failed with: "+e.toString());
			return;
		}
		sendListing(listing);		
	}


	/**
	 * The client must already have connected to the port from PASV. The data socket is closed on
	 * both the error and success paths before the final reply is sent.
	 */
	private void sendListing(String listing) {
		try {
			if (session.getConnection().acceptDataConnection() == false) {
				throw new Exception("425 Error opening data socket\r\n");
			}
			Log.d("UFTP", "LIST done making socket");
			
			String message = "Opening ASCII mode data connection for file list";
			// The wording follows the transfer type set by TYPE; isActive is true after "TYPE I".
			if (session.isActive())
				message = "Opening BINARY mode data connection for file list";
			
			session.getConnection().sendLine("150 "+message+"\r\n");
			Log.d("UFTP", "Sent code 150, sending listing string now");
			
			if (session.getConnection().sendDataText(listing) == false) {
				throw new Exception("426 Data socket or network error\r\n");
			}
		} catch (Exception e) {
			session.getConnection().closeDataSocket();
			session.getConnection().sendLine(e.getMessage());
			Log.e("UFTP", "send LIST failed with: "+e.toString());
			return;
		}
		
		session.getConnection().closeDataSocket();
		Log.d("UFTP", "Send list success");
		session.getConnection().sendLine("226 Data transmission OK\r\n");
	}
}
