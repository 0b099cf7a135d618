/*
 * Handles QUIT: the 221 reply goes out before the control socket is closed, so the client receives
 * it.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class QuitCommand extends Command {

	public QuitCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		session.getConnection().sendLine("221 Goodbye\r\n");
		session.getConnection().closeControlSocket();
	}

}
