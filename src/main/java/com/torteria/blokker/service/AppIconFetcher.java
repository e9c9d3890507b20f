package com.torteria.blokker.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.torteria.blokker.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class AppIconFetcher extends BaseImageDownloader {

    /**
     * Tried in this order, highest density first, so the sharpest variant the app ships is used.
     */
    private static final int[] ICON_DENSITIES = new int[] {
            DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_MEDIUM
    };

    /**
     * After the density search it falls back to the resolved activity's loadIcon. When the
     * component does not resolve at all, it uses the application icon instead, and
     * NameNotFoundException propagates if the package is missing.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static Drawable resolveActivityIcon(String appPackageName,
                                                String activityName,
                                                Context context)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(appPackageName, activityName);
        Intent resIntent = new Intent();
        resIntent.setComponent(cn);
        ResolveInfo res = pm.resolveActivity(resIntent, 0);
        Drawable icon;
        if (res != null) {
            // Try to load high-res icon first
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                int iconResource = res.activityInfo.getIconResource();
                // Zero means no icon resource is available, so the density search is skipped.
                if(iconResource != 0) {
                    Resources appResources =
                            pm.getResourcesForApplication(res.activityInfo.applicationInfo);
                    if (appResources != null) {
                        for(int iconDensity : ICON_DENSITIES) {
                            try {
                                icon = appResources.getDrawableForDensity(
                                        iconResource, iconDensity);
                                if (icon != null) {
                                    return icon;
                                }
                            } catch(Resources.NotFoundException nfe) {
                                // Do nothing
                            }
                        }
                    }
                }
            }
            icon = res.loadIcon(pm);
        } else {
            ApplicationInfo appInfo = pm.getApplicationInfo(appPackageName,
                    PackageManager.GET_META_DATA);
            icon = appInfo.loadIcon(pm);
        }
        return icon;
    }

    /**
     * Reuses a BitmapDrawable's own bitmap; any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Intrinsic sizes are -1 for drawables without one; clamping to 1 keeps createBitmap
            // from rejecting a non-positive size.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Fits bitmap inside destination canvas
     * @param bitmap Bitmap
     * @param dstWidth Destination width
     * @param dstHeight Destination height
     * @return Bitmap of destination size with the source bitmap centered in it
     */
    private static Bitmap fitBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // Uses one uniform scale so the whole icon fits. Example: a 192x96 bitmap fitted into
        // 96x96 gives k=0.5 and a 96x48 image at dx=0, dy=24.
        float k = Math.min(dstWidth / bw, dstHeight / bh);
        float dw = bw * k;
        float dh = bh * k;
        float dx = (dstWidth - dw) / 2.0f;
        float dy = (dstHeight - dh) / 2.0f;
        RectF destRect = new RectF(dx, dy, dw + dx, dh + dy);

        // The destination is exactly dstWidth by dstHeight in the source's config; the area
        // outside destRect is not drawn on.
        Bitmap fitBitmap = Bitmap.createBitmap(
                dstWidth,
                dstHeight,
                bitmap.getConfig());
        Canvas fitCanvas = new Canvas(fitBitmap);
        Paint paint = new Paint();
        // Anti-aliasing, filtering and dithering smooth the scaled result.
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        fitCanvas.drawBitmap(bitmap, null, destRect, paint);
        return fitBitmap;
    }

    public AppIconFetcher(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extraData)
            throws IOException {

        Uri uri = Uri.parse(imageUri);
        String appPackageName = uri.getAuthority();
        String activityName = uri.getQueryParameter("activityName");

        ByteArrayInputStream inputStream = null;

        try {
            Drawable icon = resolveActivityIcon(appPackageName, activityName, context);
            Bitmap iconBitmap = drawableToBitmap(icon);
            // Fit in destination canvas
            int dstWidth = context.getResources().getDimensionPixelOffset(R.dimen.grid_item_icon_width);
            int dstHeight = context.getResources().getDimensionPixelOffset(R.dimen.grid_item_icon_height);
            iconBitmap = fitBitmap(iconBitmap, dstWidth, dstHeight);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 is ignored.
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bytes = bos.toByteArray();
            inputStream = new ByteArrayInputStream(bytes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return inputStream;
    }
}
