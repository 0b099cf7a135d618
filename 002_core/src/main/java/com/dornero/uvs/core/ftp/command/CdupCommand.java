/*
 * Handles CDUP: moves the session's current directory to its parent as computed by
 * StorageFileSystem, replying 550 if there is no parent to move to.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class CdupCommand extends UftpTask {

	public CdupCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory());
		
		String parent = fs.getUnreadableParentPath();		
		if (parent == null){
			Log.i("UFTP", "CDUP Fail.. ["+fs.toString()+"]");
			session.getConnection().writeLine("550 CDUP Fail..\r\n");
		} else {
			// The log below prints fs, which was built from the old directory, not the new one.
			session.setCurrentDirectory(parent);
			Log.i("UFTP", "New directory: ["+fs.toString()+"]");
			session.getConnection().writeLine("200 CDUP successful\r\n");
		}
	}

}
