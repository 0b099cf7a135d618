package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class NullCommand extends UftpTask {

	public NullCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}

}
