/*
 * Answers whether the argument, resolved against the session directory, is a regular file. It
 * replies "213 true" or "213 false".
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

public class ExistCommand extends Command {
	public ExistCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			
			// An empty name is rejected here. The catch replies with this message.
			if (argument.length() < 1)
				throw new Exception("550 Invalid name\r\n");
			StoragePath cur = new StoragePath(session.getCurrentDirectory(),argument);
			/** Get exist. */
			boolean exist = cur.isRegularFile();
			session.getConnection().sendLine("213 " + exist + "\r\n");
			Log.i("UFTP", "Is exist[" + exist + "]");
		} catch (Exception e) {
			// Exceptions from the check or from the empty-name test go to errorReply, together
			// with a 550 line built from the exception text.
			session.getConnection().sendLine(errorReply(e, "550 " + e.toString() + "\r\n"));
			Log.e("UFTP", "STOR failed with: " + e.toString());
		}
	}
}
