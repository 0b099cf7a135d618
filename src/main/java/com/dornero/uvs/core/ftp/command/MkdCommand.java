/*
 * A command whose execute does nothing, so it writes no reply.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class MkdCommand extends Command {

	public MkdCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}

}
