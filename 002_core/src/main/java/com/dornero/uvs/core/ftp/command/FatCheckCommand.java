/*
 * Answers whether label's storage is FAT formatted, as "213 true" or "213 false". An empty name or
 * any failure is answered with a 550 reply.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class FatCheckCommand extends UftpTask {

	public FatCheckCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			boolean ret = fs.isFatFormat();
			
			session.getConnection().writeLine("213 "+ret+"\r\n");
			Log.i("UFTP", "Is Fat["+ret+"]");
		} catch(Exception e) {
			String reply = e.getMessage();
			// Only messages that are already 550 replies pass through; anything else gets a fixed
			// reply so the client still receives a well-formed line.
			if (reply == null || !reply.startsWith("550 ")) {
				reply = "550 FAT check failed\r\n";
			}
			session.getConnection().writeLine(reply);
			Log.e("UFTP", "STOR failed with: "+e.toString());
		}
	}

}
