/*
 * Writes to android.util.Log: info lines only once setup has found the app debuggable, warnings
 * and errors always.
 */
package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Writes to android.util.Log; info lines only for a debuggable app.
 */
public final class Logger {
	/**
	 * Stays false until setup, so info calls made earlier write nothing.
	 */
	private static boolean debug = false;

	private Logger() {}

	public static void setup(Context context) {
		// Tests the debuggable bit in the application's flags.
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void info(String tag, String message) {
		if (debug) {
			Log.i(tag, message);
		}
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
