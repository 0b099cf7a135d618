/*
 * Handles OPTS, which needs exactly two space-separated words. "UTF8" with any second word gets
 * 200, any other option gets 502, and any other word count gets 550.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

public class OptsCommand extends UftpTask {

	public OptsCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		// "UTF8 ON" splits into 2 parts; "UTF8" alone or "UTF8 ON X" do not, and get the malformed
		// reply.
		String[] split = label.split(" ");
		if (split.length != 2){
			session.getConnection().writeLine("550 Malformed OPTS command\r\n");
		}else {
			String param1 = split[0].toUpperCase();
			String param2 = split[1].toUpperCase();
			if (param1.equals("UTF8")){
				if (param2.equals("ON")){
				}
				session.getConnection().writeLine("200 Options accepted\r\n");
			}else{
				session.getConnection().writeLine("502 Unrecognized option\r\n");
			}
		}
	}

}
