/*
 * Replies to a system-type query with a fixed 215 UNIX line on the session's connection.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class SystCommand extends Command {

	public SystCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		String line = "215 UNIX\r\n";
		session.getConnection().sendLine(line);
	}

}
