package com.pririlio.dakwah.islam;

import android.os.Environment;

/**
 * Checks on the external storage that holds the cache.
 */
public final class StorageUtil {

	private StorageUtil() {
	}

	/**
	 * @return true when external storage is mounted for reading and writing
	 */
	public static boolean isStorageAvailable() {
		// A read-only mount counts as unavailable, since the cache must be written.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
