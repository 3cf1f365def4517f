/*
 * Reads system memory figures through ActivityManager, returning 0 when the context is null or the
 * lookup throws anything, so a result of 0 can also mean the value is unknown.
 */
package com.valsalor.gamelibrary;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class MemoryUtils {
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static long getAvailableMemoryMb(Context context) {
		if (context == null)
			return 0;

		final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		try {
			activityManager.getMemoryInfo(memoryInfo);
			// Integer division truncates toward zero: 1,572,864 available bytes (1.5 MiB) are
			// reported as 1.
			return memoryInfo.availMem / (1024 * 1024);
		} catch (Throwable t) {
			return 0;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static long getTotalMemoryBytes(Context context) {
		if (context == null)
			return 0;

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

		try {
			activityManager.getMemoryInfo(memoryInfo);
			// Returned unscaled in bytes, unlike the megabyte figure from getAvailableMemoryMb.
			return memoryInfo.totalMem;
		} catch (Throwable t) {
			return 0;
		}
	}
}
