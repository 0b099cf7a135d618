package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class PlaceholderCommand extends UftpTask {

	public PlaceholderCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		// do not thing
	}
}
