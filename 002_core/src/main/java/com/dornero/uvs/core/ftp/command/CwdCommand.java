/*
 * Handles CWD: resolves label against the session's current directory and switches to the
 * resulting path, or replies 550 if StorageFileSystem returns no readable path.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class CwdCommand extends UftpTask {

	public CwdCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
		String path = fs.getReadablePath();
		if (path == null){
			Log.i("UFTP", "CWD Fail.. ["+fs.toString()+"]");
			session.getConnection().writeLine("550 CWD Fail..\r\n");
		}else {
			session.setCurrentDirectory(path);
			Log.i("UFTP", "New directory: ["+fs.toString()+"]");
			session.getConnection().writeLine("250 CWD successful\r\n");
		}
	}

}
