/*
 * Loads an image resource as a bitmap cropped to the screen's shape and sets it as a view's
 * background, and later detaches and recycles it. clearBitmapBackground releases only a
 * FittedBitmapDrawable, which is what setBitmapBackground installs, so the two are meant to be
 * called as a pair in that order.
 */
package com.torteria.blokker.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class BackgroundUtils {
	public static void setBitmapBackground(Activity activity, int containerId, int backgroundId) {
		View container = activity.findViewById(containerId);
		Resources resources = activity.getResources();

		// BitmapLoader returns null for a zero screen size or a failed decode; the drawable still
		// gets created and simply draws nothing.
		Bitmap bkg = BitmapLoader.decodeScaledRegion(resources, backgroundId, DisplayUtils.getScreenWidth(activity), DisplayUtils.getScreenHeight(activity));
		FittedBitmapDrawable background = new FittedBitmapDrawable(resources, bkg);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			container.setBackgroundDrawable(background);
		} else {
			container.setBackground(background);
		}
	}

	public static void clearBitmapBackground(Activity activity, int containerId) {
		try {
			View container = activity.findViewById(containerId);
			Drawable bkg = container.getBackground();
			if (bkg != null && (bkg instanceof FittedBitmapDrawable)) {
				FittedBitmapDrawable background = (FittedBitmapDrawable) bkg;
				// The callback is removed and the background detached before recycling, so the
				// view no longer refers to the bitmap once it is freed.
				background.setCallback(null);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					container.setBackgroundDrawable(null);
				} else {
					container.setBackground(null);
				}
				// A null bitmap here throws, and the catch below only prints the error.
				Bitmap bitmap = background.getBitmap();
				bitmap.recycle();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}


	}
}
