/*
 * Handles USER: replies 331 to ask for a password when the name matches the stored user, otherwise
 * 530.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.Credentials;
import com.dornero.uvs.core.ftp.FtpSession;

public class UserCommand extends Command {

	public UserCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		if (Credentials.isUser(argument) == true) {
			String line = "331 Need password\r\n";
			session.getConnection().sendLine(line);
		} else {
			String line = "530 ID incorrect\r\n";
			session.getConnection().sendLine(line);
		}
	}

}
