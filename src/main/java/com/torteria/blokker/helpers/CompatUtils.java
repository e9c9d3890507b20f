package com.torteria.blokker.helpers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Airplane-mode lock of API 16 and below, where apps may still write that setting.
 */
@SuppressWarnings("deprecation")
public class CompatUtils {
	public static boolean isCompatEnabled(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static void setCompatMode(Context context, boolean enabled) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);
	}

	/**
	 * Tells the system and other apps that the setting changed.
	 */
	public static void setCompatFlag(Context context, boolean enabled) {
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", enabled);
		context.sendBroadcast(intent);
	}
}
