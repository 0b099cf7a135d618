package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class ListCommand extends UftpTask {
	public ListCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		Log.d("UFTP", "LIST param : "+label);
		String listing;
		try {
			StorageFileSystem fs;
			if (label.equals("")) {
				fs = new StorageFileSystem(session.getCurrentDirectory());
			} else {
				if (label.contains("*"))
					throw new Exception("550 LIST does not support wildcards\r\n");
				fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			}
			listing = fs.listDirectory();
		} catch(Exception e) {
			session.getConnection().writeLine(e.toString());
			Log.e("UFTP", "LIST failed with: "+e.toString());
			return;
		}
		sendListing(listing);		
	}


	private void sendListing(String listing) {
		try {
			if (session.getConnection().acceptDataConnection() == false) {
				throw new Exception("425 Error opening data socket\r\n");
			}
			Log.d("UFTP", "LIST done making socket");
			
			String message = "Opening ASCII mode data connection for file list";
			if (session.isActive())
				message = "Opening BINARY mode data connection for file list";
			
			session.getConnection().writeLine("150 "+message+"\r\n");
			Log.d("UFTP", "Sent code 150, sending listing string now");
			
			if (session.getConnection().writeDataString(listing) == false) {
				throw new Exception("426 Data socket or network error\r\n");
			}
		} catch (Exception e) {
			session.getConnection().closeDataSocket();
			session.getConnection().writeLine(e.toString());
			Log.e("UFTP", "send LIST failed with: "+e.toString());
			return;
		}
		
		session.getConnection().closeDataSocket();
		Log.d("UFTP", "Send list success");
		session.getConnection().writeLine("226 Data transmission OK\r\n");
	}
}
