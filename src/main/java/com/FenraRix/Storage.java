/*
 * Reports whether external storage is currently mounted, checking again on every call.
 */
package com.FenraRix;

import android.os.Environment;

public class Storage {
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
