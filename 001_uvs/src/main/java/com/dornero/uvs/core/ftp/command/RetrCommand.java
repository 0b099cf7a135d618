package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class RetrCommand extends UftpTask {

	public RetrCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			if (fs.isRegularFile() == false) {
				throw new Exception("550 Can't RETR a directory\r\n");
			}
			if (session.isActive() == false) {
				throw new Exception("550 Not support ASCII mode\r\n");
			}
			if (session.getConnection().acceptDataConnection() == false) {
				throw new Exception("425 Error entering passive mode\r\n");
			}
			
			session.getConnection().writeLine("150 Sending file\r\n");
			session.getConnection().sendFile(fs.getFile());
			
		} catch(Exception e) {
			session.getConnection().writeLine(e.toString());
			Log.e("UFTP", "CWD failed with: "+e.toString());
			return;
		}finally{
			session.getConnection().closeDataSocket();
		}
		session.getConnection().writeLine("226 Transmission finished\r\n");
	}

}
