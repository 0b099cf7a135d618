package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class TypeCommand extends UftpTask {

	public TypeCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		if (label.equalsIgnoreCase("I")) {
			session.setActive(true);
			String line = "200 Type set to I\r\n";
			session.getConnection().writeLine(line);
		} else {
			session.setActive(false);
			String line = "200 Type set to A\r\n";
			session.getConnection().writeLine(line);
		}
	}

}
