/*
 * Reports the total and usable space of the storage that label resolves to, as "213 <total>
 * <usable>" in bytes, or replies 550 on an empty name or failure.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

public class StorageSizeCommand extends UftpTask {

	public StorageSizeCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			long total = fs.getTotalSpace();
			long usable = fs.getUsableSpace();
			
			session.getConnection().writeLine("213 "+total+" "+usable+"\r\n");
			Log.i("UFTP", "Total Size["+total+"] Available Size["+usable+"]");
		} catch(Exception e) {
			String msg = e.getMessage();
			session.getConnection().writeLine(msg != null && msg.startsWith("550 ") ? msg : "550 Storage size unavailable\r\n");
			Log.e("UFTP", "MYSTORAGESIZE failed with: "+e.toString());
		}
	}

}
