/*
 * Handles RETR: checks the name, requires binary type, accepts the data connection and streams the
 * file between 150 and 226 replies. Any failure sends the exception message as the reply instead
 * of 226.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

public class RetrCommand extends Command {

	public RetrCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (argument.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StoragePath fs = new StoragePath(session.getCurrentDirectory(), argument);
			if (fs.isRegularFile() == false) {
				throw new Exception("550 Can't RETR a directory\r\n");
			}
			// Only binary transfers are served, so the client has to send "TYPE I" first.
			if (session.isActive() == false) {
				throw new Exception("550 Not support ASCII mode\r\n");
			}
			if (session.getConnection().acceptDataConnection() == false) {
				throw new Exception("425 Error entering passive mode\r\n");
			}
			
			session.getConnection().sendLine("150 Sending file\r\n");
			session.getConnection().sendFile(fs.getResolvedFile());
			
		} catch(Exception e) {
			session.getConnection().sendLine(e.getMessage());
			Log.e("UFTP", "CWD failed with: "+e.toString());
			return;
		}finally{
			// Runs on both paths, so the data socket is closed before either the error reply or
			// the 226.
			session.getConnection().closeDataSocket();
		}
		session.getConnection().sendLine("226 Transmission finished\r\n");
	}

}
