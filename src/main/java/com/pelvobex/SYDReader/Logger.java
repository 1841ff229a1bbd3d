package com.pelvobex.SYDReader;

import android.util.Log;

/** Thin wrapper over android.util.Log; nothing is logged while enabled is false. */
public final class Logger {
	public static boolean enabled = true;

	public static void debug(String tag, String msg) {
		if (enabled) Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		if (enabled) Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		if (enabled) Log.e(tag, String.valueOf(msg));
	}

	public static void verbose(String tag, String msg) {
		if (enabled) Log.v(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		debug(tag, msg);
	}
}
