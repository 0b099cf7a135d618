package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class QuitCommand extends UftpTask {

	public QuitCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		session.getConnection().writeLine("221 Goodbye\r\n");
		session.getConnection().closeControlSocket();
	}

}
