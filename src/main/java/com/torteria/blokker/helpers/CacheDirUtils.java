/*
 * Picks the external cache directory, falling back to the internal cache when it is null, not a
 * directory, or its lookup throws; a null context throws NullPointerException.
 */
package com.torteria.blokker.helpers;

import android.content.Context;

import java.io.File;

public class CacheDirUtils {
	public static File getCacheDirectory(Context context) {
		if (context == null) {
			throw new NullPointerException();
		}
		File cacheDir;
		try {
			cacheDir = context.getExternalCacheDir();
		} catch (Exception e) {
			return context.getCacheDir();
		}
		if (cacheDir == null || !cacheDir.isDirectory()) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir;
	}
}
