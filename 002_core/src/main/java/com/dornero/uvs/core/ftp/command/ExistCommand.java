/*
 * Answers whether label names a regular file under the current directory, replying "213 true" or
 * "213 false". Errors become 550 replies.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class ExistCommand extends UftpTask {

	public ExistCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			boolean ret = fs.isRegularFile();
			
			session.getConnection().writeLine("213 "+ret+"\r\n");
			Log.i("UFTP", "Is exist["+ret+"]");
		} catch(Exception e) {
			String msg = e.getMessage();
			// A message that already starts with "550 " is sent as is; any other error is wrapped
			// into a 550 reply made from the exception text.
			session.getConnection().writeLine(msg != null && msg.startsWith("550 ") ? msg : "550 " + e.toString() + "\r\n");
			Log.e("UFTP", "STOR failed with: "+e.toString());
		}
	}

}
