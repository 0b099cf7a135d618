/*
 * Reports the total and usable bytes of the storage holding the argument path, on one line as "213
 * total usable".
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

public class StorageSizeCommand extends Command {
	public StorageSizeCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			
			// An empty name goes to the catch, which replies with the exception message.
			if (argument.length() < 1)
				throw new Exception("550 Invalid name\r\n");
			StoragePath cur = new StoragePath(session.getCurrentDirectory(),argument);

			// Both values come from StoragePath for the path resolved against the session
			// directory.
			long byteSize = cur.getTotalSpace();
			long byteAvailable = cur.getUsableSpace();
			session.getConnection().sendLine(
					"213 " + byteSize + " " + byteAvailable + "\r\n");
			Log.i("UFTP", "Total Size[" + byteSize + "] Available Size["
					+ byteAvailable + "]");
		} catch (Exception e) {
			// Any failure, including an empty name, goes to errorReply with the exception and a
			// fixed 550 line.
			session.getConnection().sendLine(errorReply(e, "550 Storage size unavailable\r\n"));
			Log.e("UFTP", "MYSTORAGESIZE failed with: " + e.toString());
		}
	}
}
