package com.torlenex.android.ezgps;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

	/**
	 * Only MEDIA_MOUNTED counts as usable. Read-only and every other state return false.
	 */
	public static boolean isExternalStorageMounted() {
		boolean externalStorageAvailable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			externalStorageAvailable = false;
		}
		return externalStorageAvailable;
	}

	@SuppressWarnings("deprecation")
	public static long getAvailableBytes(String path) {
		long result;
		
		// If storage is not mounted, the path is never passed to StatFs.
		if (isExternalStorageMounted()) {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			// Both values are long, so the product cannot overflow int. For example, 4096-byte
			// blocks × 1,000,000 free blocks = 4,096,000,000 bytes.
			result = stat.getAvailableBlocks() * blockSize;
		} else {
			// A sentinel value the caller must check before treating the result as a byte count.
			result = -999;
		}

		return result;
	}

}
