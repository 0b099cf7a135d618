package com.dornero.uvs.carlink.util;

public class LogUtils
{
	/** Application wide log control constants definition */
	public static final int LC_VERBOSE = 4;
	/**
	 * Values are not in severity order: LC_DEBUG is 9 and LC_ERROR is 8.
	 */
	public static final int LC_DEBUG_TRACE = 5;
	public static final int LC_DEBUG = 9;
	public static final int LC_INFO = 6;
	public static final int LC_ERROR_TRACE = 7;
	public static final int LC_ERROR = 8;

	/** V/V Verbose log level logging */
	public static void logVerbose(String subTag, String format, Object... args) {}

	/** DT/DT Debug Trace log level logging */
	public static void logDebugTrace(String msg) {}

	/** D/D Debug log level logging */
	public static void logDebug(String tag, String fmt, Object... args) {}

	/** I/I Info log level logging */
	public static void logInfo(String subTag, String format, Object... args) {}

	/** E/E Error log level logging */
	public static void logError(String subTag, String format, Object... args) {}

	/** set the enabled bits, reset the disabled bits */
	public static void applyMask(int minLevel)
	{
		// Walked in array order, not numeric order. Levels before minLevel get their flag set, and
		// minLevel plus every level after it are cleared. Example LC_INFO: bits 4, 5 and 9 are
		// set; bits 6, 7 and 8 are cleared. An unlisted minLevel sets all six.
		int levels[] = { LC_VERBOSE,
							   LC_DEBUG_TRACE,
							   LC_DEBUG,
							   LC_INFO,
							   LC_ERROR_TRACE,
							   LC_ERROR };
		boolean setMask = true;
		int ii;

		for(ii = 0; ii < levels.length; ii++) {

			if(levels[ii] == minLevel) {

				setMask = false;
			}

			LogWriter.getInstance().setFlag(levels[ii], setMask);
		}

	}

	/** log trace */
	public static void logTrace(String str) {}
}
