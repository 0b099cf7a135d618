/*
 * Handles CWD by resolving the argument against the session directory.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

public class CwdCommand extends Command {
	public CwdCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		
		StoragePath cur = new StoragePath(session.getCurrentDirectory(),argument);
		// A null result leaves the directory unchanged and sends 550. Otherwise the session moves
		// there and 250 is sent.
		String newCurrentDirectory = cur.getAccessiblePath();

		if (newCurrentDirectory == null) {
			Log.i("UFTP", "CWD Fail.. [" + cur.toString() + "]");
			session.getConnection().sendLine("550 CWD Fail..\r\n");
			return;
		}
		session.setCurrentDirectory(newCurrentDirectory);
		Log.i("UFTP", "New directory: [" + cur.toString() + "]");
		session.getConnection().sendLine("250 CWD successful\r\n");
	}
}
