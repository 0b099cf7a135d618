/*
 * Command stub: execute leaves the session alone and sends no reply.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class RmdCommand extends Command {

	public RmdCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}

}
