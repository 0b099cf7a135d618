/*
 * Answers PWD with a 257 reply that quotes the session's current directory.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;

public class PwdCommand extends Command {

	public PwdCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		String cur = session.getCurrentDirectory();
		Log.i("UFTP", "Cur Directory ["+cur+"]");
		String line = "257 \"" + cur + "\"\r\n";
		session.getConnection().sendLine(line);
	}

}
