/*
 * Tints the system bars on KitKat and later through SystemBarTintManager and does nothing on older
 * versions. setStatusBarColor makes the status bar translucent and paints a color resource behind
 * it. setTranslucentStatusBar makes both status and navigation bars translucent with a fully
 * transparent tint.
 */
package com.torteria.blokker.helpers;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class StatusBarUtils {
	public static void setStatusBarColor(Activity activity, int colorResource) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(activity.getResources().getColor(colorResource));
		}
	}

	public static void setTranslucentStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);
			// Color 0 is fully transparent.
			tintManager.setTintColor(0);
		}
	}
}
