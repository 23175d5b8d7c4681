/*
 * Sends info-level messages to Logcat under one fixed tag.
 */
package com.valmelia.util;

import android.util.Log;

public class MyLog {
	private static final String TAG = "liulin";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
