package kr.co.solledor.sasapi.scriptengine;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASLoggerListener;

/**
 * The console object of the scripts: to stdout in debug mode, to the listener in logger mode, and
 * into Logger's capture of the running thread.
 */
public class Console {
	private static boolean debugMode = false;
	private static boolean loggerMode = false;
	private static SASLoggerListener listener = null;

	public static void setDebugMode(boolean mode) {
		debugMode = mode;
	}

	public static void setLoggerMode(boolean mode) {
		loggerMode = mode;
	}

	public static void addLoggerListener(SASLoggerListener l) {
		listener = l;
	}

	public void log(String s) {
		String str = "console.log : [" + s + "]";
		if (debugMode) {
			System.out.println(str);
		} else if (loggerMode && listener != null) {
			listener.onSASLogger(str);
		}
		Logger.doDebug(str);
	}
}
