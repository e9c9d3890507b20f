/*
 * Reports the default display's width and height in pixels, using getSize from API 13 and the
 * deprecated getWidth and getHeight before that.
 */
package com.torteria.blokker.helpers;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class DisplayUtils {
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			// getSize gives the size available to the app in the current rotation, which can leave
			// out system bars.
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		return width;
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else {
			height = display.getHeight();
		}
		return height;
	}
}
