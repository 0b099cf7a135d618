package com.dornero.uvs.carlink.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

/** Holds the log output settings and the per-level enable flags */
class LogWriter
{
	/**
	 * Created eagerly; the constructor is public, so other instances can exist beside this one.
	 */
	private static LogWriter instance = new LogWriter();
	private String fileName;
	// file where events are written
	private File file;
	// open stream of file
	private FileOutputStream stream;
	// size where file buffer is flushed
	private int bufferSize;
	// hash map to hold log entries
	private Hashtable<String, String> entries;
	// flags for the entries/lines to log/skip
	private long flags;

	/** get the LogWriter intance */
	public static LogWriter getInstance()
	{
		return instance;
	}

	/** constructor */
	public LogWriter()
	{
		fileName = null;
		file = null;
		stream = null;
		// 1024*1024 = 1,048,576 bytes.
		bufferSize = 1024*1024;  // 1MB buffer
		entries = new Hashtable<String, String>();
		flags = 0;
	}

	/** set/unset a flag/bit to enable/disable the writing of a line in log */
	public void setFlag(int bitNo, boolean isSet)
	{
		// bitNo is an int shift; for example setFlag(6, true) sets 0x40 and setFlag(6, false)
		// clears it.
		if (isSet == true)
			flags |= (1 << bitNo);
		else
			flags &= ~(1 << bitNo);
	}
}
