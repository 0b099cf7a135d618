/*
 * A command that, when executed, changes nothing and writes no response.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class RnfrCommand extends Command {

	public RnfrCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}

}
