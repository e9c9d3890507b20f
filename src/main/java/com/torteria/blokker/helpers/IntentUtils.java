/*
 * Reports whether any activity resolves the intent, so a caller can fall back to another intent
 * when none does.
 */
package com.torteria.blokker.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentUtils {
	/**
	 * True when some activity resolves the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
