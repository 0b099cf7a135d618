package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

/**
 * Subclasses put their work in execute(), so one task can run on a thread or an executor. The
 * argument stays empty until setArgument is called.
 */
public abstract class Command implements Runnable {
	protected String argument;
	protected final String protocol = "UFTP";
	protected FtpSession session;

	public Command(FtpSession session) {
		this.argument = new String();
		this.session = session;
	}

	public void run() {				
		execute();
	}
	
	public abstract void execute();

	/**
	 * The reply to a failed command: the exception's message where it is a 550 reply, else
	 * fallback.
	 */
	protected String errorReply(Exception e, String fallback) {
		String msg = e.getMessage();
		return msg != null && msg.startsWith("550 ") ? msg : fallback;
	}
	
	public void setArgument(String argument) {
		this.argument = argument;
	}
}
