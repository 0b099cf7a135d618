package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.Credentials;
import com.dornero.uvs.core.ftp.SessionThread;

public class PassCommand extends UftpTask {

	public PassCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		String line;
		if (Credentials.isPassword(label) == true) {
			line = "230 Greeting!!\r\n";
		} else {
			line = "530 password incorrect\r\n";
		}
		
		session.getConnection().writeLine(line);
	}

}
