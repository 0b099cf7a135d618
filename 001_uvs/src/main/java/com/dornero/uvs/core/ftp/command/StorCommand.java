package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpServer;
import com.dornero.uvs.core.ftp.MediaScanNotifier;
import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

import java.io.File;

public class StoreCommand extends UftpTask {

	public StoreCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		File file = null;
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			file = fs.getFile();
			if (file.isDirectory()) {
				throw new Exception("451 Can't overwrite a directory\r\n");
			}
			if (file.exists() && !file.delete()) {
				throw new Exception("451 Error delete file\r\n");
			}
			if (session.isActive() == false) {
				throw new Exception("550 Not support ASCII mode\r\n");
			}
			if (!file.getParentFile().mkdirs()) {
				Log.e("UFTP", "Can't make a directory");	
			}
			if (session.getConnection().acceptDataConnection() == false) {
				throw new Exception("425 Error entering passive mode\r\n");
			}
			
			session.getConnection().writeLine("150 Data socket ready\r\n");
			session.getConnection().receiveFile(file);
			new MediaScanNotifier(FtpServer.getContext(), file);
			
		} catch(Exception e) {
			session.getConnection().writeLine(e.toString());
			Log.e("UFTP", "STOR failed with: "+e.toString());
			if (file != null) {
				file.delete();
			}
			return;
		}finally{
			session.getConnection().closeDataSocket();
		}
		session.getConnection().writeLine("226 Transmission finished\r\n");
	}
}
