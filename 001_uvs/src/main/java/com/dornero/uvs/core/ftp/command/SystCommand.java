package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class SystemCommand extends UftpTask {

	public SystemCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		String line = "215 UNIX\r\n";
		session.getConnection().writeLine(line);
	}

}
