/*
 * Handles SIZE: replies "213 <bytes>" with a file's length, or the summed length of every file
 * under a directory. Invalid or missing names get the 550 text carried in the thrown exception.
 */
package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.SessionThread;
import com.dornero.uvs.core.ftp.StorageFileSystem;

import java.io.File;

public class SizeCommand extends UftpTask {

	public SizeCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		long dirSize;
		try {
			if (label.length() < 1) {
				throw new Exception("550 Invalid name\r\n"); 
			}

			StorageFileSystem fs = new StorageFileSystem(session.getCurrentDirectory(), label);
			File file = fs.getFile();
			if (file == null || file.exists() == false) {
				throw new Exception("550 Cannot get the SIZE of nonexistent object" + file + "\r\n");
			}
			if (file.isDirectory()) {
				dirSize = directorySize(file);
			} else {
				dirSize = file.length();
			}
		} catch(Exception e) {
			session.getConnection().writeLine(e.getMessage());
			Log.e("UFTP", "SIZE failed with: " + e.toString());
			return;
		}
		session.getConnection().writeLine("213 " + dirSize + "\r\n");
		Log.d("UFTP", "send size: " + dirSize);
	}

	/**
	 * Walks the tree recursively and adds up file lengths only, so a directory holding files of 10
	 * and 20 bytes plus a subdirectory with a 5-byte file totals 35. A directory that listFiles
	 * cannot read adds 0.
	 */
	private long directorySize(File parent) {
	  long total = 0;
	  File[] files = parent.listFiles();
	  if (files != null) {
		  for (File file : files) {
			  if (file.isDirectory()) {
				  total += directorySize(file);
			  } else {
				  total += file.length();
			  }
		  }
	  }
	  return total;
	}
}
