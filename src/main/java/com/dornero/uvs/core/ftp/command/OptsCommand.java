/*
 * Handles OPTS and accepts only the UTF8 option.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class OptsCommand extends Command {
	public OptsCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		// The argument splits on single spaces and must give exactly two tokens. After
		// upper-casing, "utf8 off" gets 200, "MODE Z" gets 502 and "UTF8" alone gets 550.
		String[] parts = argument.split(" ");
		if (parts.length != 2) {
			session.getConnection().sendLine("550 Malformed OPTS command\r\n");
			return;
		}
		String command = parts[0].toUpperCase();
		String option = parts[1].toUpperCase();
		if (command.equals("UTF8")) {
			if (option.equals("ON")) {
			} else {
			}
			session.getConnection().sendLine("200 Options accepted\r\n");
		} else {
			session.getConnection().sendLine("502 Unrecognized option\r\n");
		}
	}
}
