/*
 * A BitmapDrawable that draws its bitmap through a matrix worked out when the bounds change,
 * keeping the aspect ratio and covering the bounds as a centered crop. The matrix is recomputed
 * only when the height grows past the largest seen so far, so bounds that shrink keep the earlier
 * scale. A recycled or missing bitmap is skipped both when computing and when drawing.
 */
package com.torteria.blokker.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class FittedBitmapDrawable extends BitmapDrawable {

	private Matrix matrix = new Matrix();
	/**
	 * Largest bounds height seen; a change to a smaller or equal height leaves the matrix as it
	 * is.
	 */
	private int lastHeight = 0;
	private boolean fitCenter = false;

	public FittedBitmapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		if (bounds != null && bounds.height() > lastHeight) {
			lastHeight = bounds.height();
			Bitmap bitmap = getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				RectF drawableRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
				if (fitCenter) {
					RectF viewRect = new RectF(bounds);
					matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
				} else {
					// scale the picture, maintaining aspect ratio
					float dwidth = drawableRect.width();
					float dheight = drawableRect.height();
					int vwidth = bounds.width();
					int vheight = bounds.height();
					float scale;
					float dx = 0, dy = 0;

					// Compares aspect ratios by cross-multiplying: a relatively wider bitmap is
					// scaled to the view height and shifted by half the overflow, e.g. 1000x1000
					// in 500x800 bounds gives scale 0.8 and dx (500 - 800) / 2 = -150.
					if (dwidth * vheight > vwidth * dheight) {
						scale = vheight / dheight;
						dx = (vwidth - dwidth * scale) * 0.5f;
					} else {
						scale = vwidth / dwidth;
						dy = (vheight - dheight * scale) * 0.5f;
					}
					matrix.setScale(scale, scale);
					matrix.postTranslate(dx, dy);
				}
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}
}
