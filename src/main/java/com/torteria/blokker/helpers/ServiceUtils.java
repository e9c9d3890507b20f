/*
 * Tells whether a service of the given class is running by matching its fully qualified name
 * against getRunningServices with no limit; newer Android versions may list only the caller's own
 * services.
 */
package com.torteria.blokker.helpers;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
