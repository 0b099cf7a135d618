package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

public class FeatCommand extends Command {

	public FeatCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		FtpSession sess = session;
		sess.getConnection().sendLine("211-Features\r\n");
		sess.getConnection().sendLine(" UTF8\r\n");
		sess.getConnection().sendLine("211 End\r\n");
	}

}
