/*
 * Decodes only the centered part of an image resource that matches the aspect ratio of a target
 * size, so a large image is never decoded whole. The bounds are read first, a crop rectangle is
 * chosen, and a BitmapRegionDecoder decodes just that rectangle from the raw resource stream.
 * Returns null when either target size is not positive, the image size cannot be read, or decoding
 * throws.
 */
package com.torteria.blokker.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BitmapLoader {
	public static Bitmap decodeScaledRegion(Resources resources, int resource, int width, int height) {
		Bitmap bitmap = null;
		if (width > 0 && height > 0) {
			BitmapFactory.Options tmp = new BitmapFactory.Options();
			tmp.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, resource, tmp);

			if (tmp.outWidth > 0 && tmp.outHeight > 0) {
				int bitmapWidth = tmp.outWidth;
				int bitmapHeight = tmp.outHeight;
				Rect region = new Rect();
				// Large enough both ways: crop a centered target-sized window, e.g. a 1200x2000
				// image for 720x1280 gives left 240 and top 360.
				if (bitmapHeight >= height && bitmapWidth >= width) {
					region.left = (bitmapWidth - width) / 2;
					region.right = region.left + width;
					region.top = (bitmapHeight - height) / 2;
					region.bottom = region.top + height;
				} else if (bitmapHeight < height && bitmapWidth >= width) {
					// Too short: keep the full height and crop the width to the target ratio, e.g.
					// 720x1280 on a 1000x640 image gives scaledWidth 360 and left 320.
					int scaledWidth = (int) ((float) width / (float) height * bitmapHeight);
					region.left = (bitmapWidth - scaledWidth) / 2;
					region.right = region.left + scaledWidth;
					region.top = 0;
					region.bottom = bitmapHeight;
				} else if (bitmapHeight >= height && bitmapWidth < width) {
					int scaledHeight = (int) ((float) height / (float) width * bitmapWidth);
					region.left = 0;
					region.right = bitmapWidth;
					region.top = (bitmapHeight - scaledHeight) / 2;
					region.bottom = region.top + scaledHeight;
				} else {
					region.left = 0;
					region.right = bitmapWidth;
					region.top = 0;
					region.bottom = bitmapHeight;
				}

				InputStream inputStream = null;
				try {
					inputStream = resources.openRawResource(resource);
					BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
					bitmap = bitmapRegionDecoder.decodeRegion(region, tmp);
					bitmapRegionDecoder.recycle();
				} catch (Throwable ex) {
					ex.printStackTrace();
					bitmap = null;
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}
		}
		return bitmap;
	}
}
