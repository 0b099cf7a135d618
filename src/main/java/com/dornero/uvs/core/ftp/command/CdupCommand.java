/*
 * Handles CDUP: it moves the session to the path returned by findUnreadableParent and replies 200,
 * or replies 550 and leaves the directory as it was when that path is null.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

public class CdupCommand extends Command {

	public CdupCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		StoragePath cur = new StoragePath(session.getCurrentDirectory());
		// Resolved from the current directory alone, since CDUP takes no argument.
		String newCurrentDirectory = cur.findUnreadableParent();


		if (newCurrentDirectory == null) {
			Log.i("UFTP", "CDUP Fail.. [" + cur.toString() + "]");
			session.getConnection().sendLine("550 CDUP Fail..\r\n");
			return;
		}
		session.setCurrentDirectory(newCurrentDirectory);
		Log.i("UFTP", "New directory: [" + cur.toString() + "]");
		session.getConnection().sendLine("200 CDUP successful\r\n");
	}
}
