package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class IgnoredCommand extends UftpTask {

	public IgnoredCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}

}
