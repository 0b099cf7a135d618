package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class FeatCommand extends UftpTask {

	public FeatCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		SessionThread sess = session;
		sess.getConnection().writeLine("211-Features\r\n");
		sess.getConnection().writeLine(" UTF8\r\n");
		sess.getConnection().writeLine("211 End\r\n");
	}

}
