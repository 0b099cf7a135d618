/*
 * Handles DELE: deletes the named file under the current directory, refusing directories. Every
 * failure is raised as an exception whose message is the 550 reply to send.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

import java.io.File;

public class DeleCommand extends Command {

	public DeleCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		try {
			if (argument.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StoragePath fs = new StoragePath(session.getCurrentDirectory(), argument);
			File file = fs.getResolvedFile();
			// This check comes first because File.delete would also remove an empty directory.
			if (file.isDirectory()) {
				throw new Exception("550 Can't DELE a directory\r\n");
			}
			if (file.delete() == false) {
				throw new Exception("550 Error deleting file\r\n");
			}
		} catch(Exception e) {
			session.getConnection().sendLine(e.getMessage());
			Log.e("UFTP", "DELE failed with: "+e.toString());
			return;
		}
		session.getConnection().sendLine("250 File successfully deleted\r\n");
	}

}
