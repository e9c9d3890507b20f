package com.torteria.blokker.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.a.a.a.a.b_2;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.torteria.blokker.helpers.CacheDirUtils;

import java.io.File;

public class AppIconCache {

    private static final c_2 DISPLAY_OPTIONS;

    static {
        c_2.a_2 displayOptionsBuilder=
                new c_2.a_2();
        displayOptionsBuilder.a(true);
        displayOptionsBuilder.b(true);
        DISPLAY_OPTIONS = displayOptionsBuilder.a();
    }

    /**
     * The loader configuration and the fetcher get the application context, never the passed
     * context itself.
     */
    public static void initImageLoader(Context context) {
        d_2 imageLoader = d_2.a();
        if (!imageLoader.b()) {
            Context appContext = context.getApplicationContext();
            e_2.a_2 imageLoaderConfig =
                    new e_2.a_2(appContext);
            imageLoaderConfig.a(15);
            File cacheDir = CacheDirUtils.getCacheDirectory(context);
            imageLoaderConfig.a(new com.a.a.a.a.a.b(cacheDir));
            AppIconFetcher appIconFetcher = new AppIconFetcher(appContext);
            imageLoaderConfig.a(appIconFetcher);
            e_2 config = imageLoaderConfig.a();
            imageLoader.a(config);
        }
    }

    public static Bitmap getIcon(AppEntry entry) {
        String uri = buildIconUri(entry);
        Bitmap icon = d_2.a().a(uri, DISPLAY_OPTIONS);
        return icon;
    }

    /**
     * Builds icon URI for package
     * @param entry Application entry
     * @return Icon URI
     */
    public static String buildIconUri(AppEntry entry) {
        String uri = "appicon://" + entry.getPackageName();
        uri += "?activityName=" + entry.getActivityName();
        uri += "&update=" + entry.getUpdateDate();
        return uri;
    }

    public static void preloadIcon(AppEntry entry) {
        d_2 imageLoader = d_2.a();
        b_2 cache = imageLoader.c();
        String uri = buildIconUri(entry);
        File cachedFile = cache.a(uri);
        boolean isCached = false;
        if (cachedFile != null) {
            isCached = cachedFile.exists();
        }
        // Loads only when the file returned for this URI does not exist yet.
        if (!isCached) {
            // This will preload icon in cache
            imageLoader.a(uri, DISPLAY_OPTIONS);
        }
    }
}
