/*
 * Handles TYPE: "I" in either case selects binary, and any other argument falls back to ASCII;
 * both get a 200 reply.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class TypeCommand extends Command {

	public TypeCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		if (argument.equalsIgnoreCase("I")) {
			session.setActive(true);
			String line = "200 Type set to I\r\n";
			session.getConnection().sendLine(line);
		} else {
			session.setActive(false);
			String line = "200 Type set to A\r\n";
			session.getConnection().sendLine(line);
		}
	}

}
