/*
 * Passes the tag, message and optional throwable straight to android.util.Log at debug, info or
 * error level.
 */
package com.belnovex.android;

import android.util.Log;

/**
 * The SDK's log, onto android.util.Log.
 */
public class FPLogger {

	protected static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	protected static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	protected static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	protected static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
