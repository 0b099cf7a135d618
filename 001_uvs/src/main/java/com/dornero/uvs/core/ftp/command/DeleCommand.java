package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

import java.io.File;

public class DeleCommand extends UftpTask {

	public DeleCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			File file = fs.getFile();
			if (file.isDirectory()) {
				throw new Exception("550 Can't DELE a directory\r\n");
			}
			if (file.delete() == false) {
				throw new Exception("550 Error deleting file\r\n");
			}
		} catch(Exception e) {
			session.getConnection().writeLine(e.toString());
			Log.e("UFTP", "DELE failed with: "+e.toString());
			return;
		}
		session.getConnection().writeLine("250 File successfully deleted\r\n");
	}

}
