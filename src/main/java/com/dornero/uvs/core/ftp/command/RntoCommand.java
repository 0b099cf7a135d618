/*
 * Command whose execute is empty, sending nothing over the session connection.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class RntoCommand extends Command {

	public RntoCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}
}
