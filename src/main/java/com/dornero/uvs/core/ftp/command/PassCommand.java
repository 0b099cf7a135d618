/*
 * Handles PASS: replies 230 when the argument matches the stored password and 530 otherwise.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.Credentials;
import com.dornero.uvs.core.ftp.FtpSession;

public class PassCommand extends Command {

	public PassCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		String line;
		if (Credentials.isPassword(argument) == true) {
			line = "230 Greeting!!\r\n";
		} else {
			line = "530 password incorrect\r\n";
		}
		
		session.getConnection().sendLine(line);
	}

}
