package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

/**
 * Subclasses put their work in execute(), so one task can run on a thread or an executor. The
 * label stays empty until setLabel is called.
 */
public abstract class UftpTask implements Runnable {
	protected String label;
	protected final String protocol = "UFTP";
	protected SessionThread session;

	public UftpTask(SessionThread session) {
		this.label = new String();
		this.session = session;
	}

	public void run() {				
		execute();
	}
	
	public abstract void execute();
	
	public void setLabel(String label) {
		this.label = label;
	}
}
