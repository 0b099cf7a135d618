/*
 * Stores an upload at a path resolved from the argument against the current directory: it checks
 * input, clears any old file, opens the data connection, sends 150, receives the bytes and
 * notifies the media scanner. Any failure becomes one error reply and deletes the file.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpServer;
import com.dornero.uvs.core.ftp.MediaScanNotifier;
import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

import java.io.File;

public class StorCommand extends Command {

	public StorCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		File file = null;
		try {
			if (argument.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}
			if (session.isActive() == false) {
				throw new Exception("550 Not support ASCII mode\r\n");
			}

			StoragePath fs = new StoragePath(session.getCurrentDirectory(), argument);
			file = fs.getResolvedFile();
			if (file.isDirectory()) {
				throw new Exception("451 Can't overwrite a directory\r\n");
			}
			if (file.exists() && !file.delete()) {
				throw new Exception("451 Error delete file\r\n");
			}
			// mkdirs also returns false when the parent already exists, so this is only logged and
			// the upload goes on.
			if (!file.getParentFile().mkdirs()) {
				Log.e("UFTP", "Can't make a directory");	
			}
			if (session.getConnection().acceptDataConnection() == false) {
				throw new Exception("425 Error entering passive mode\r\n");
			}
			
			session.getConnection().sendLine("150 Data socket ready\r\n");
			session.getConnection().receiveFile(file);
			new MediaScanNotifier(FtpServer.getContext(), file);
			
		} catch(Exception e) {
			String msg = e.getMessage();
			// Messages shaped like a reply code, e.g. "550 Invalid name\r\n", pass through;
			// others, such as an I/O error text, become 451.
			session.getConnection().sendLine(msg != null && msg.matches("(?s)\\d{3} .*") ? msg : "451 Transfer failed\r\n");
			Log.e("UFTP", "STOR failed with: "+e.toString());
			if (file != null && !file.isDirectory()) {
				file.delete();
			}
			// The return still runs finally, so the 226 below is sent only after a successful
			// transfer.
			return;
		}finally{
			session.getConnection().closeDataSocket();
		}
		session.getConnection().sendLine("226 Transmission finished\r\n");
	}
}
