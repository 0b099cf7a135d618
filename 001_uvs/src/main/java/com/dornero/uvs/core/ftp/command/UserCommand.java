package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.Credentials;
import com.dornero.uvs.core.ftp.SessionThread;

public class UserCommand extends UftpTask {

	public UserCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		if (Credentials.isUser(label) == true) {
			String line = "331 Need password\r\n";
			session.getConnection().writeLine(line);
		} else {
			String line = "331 ID incorrect\r\n";
			session.getConnection().writeLine(line);
		}
	}

}
