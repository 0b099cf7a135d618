package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class NoopCommand extends UftpTask {

	public NoopCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}

}
