package com.torteria.blokker.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torteria.blokker.helpers.CacheDirUtils;

import java.io.File;

public class AppIconCache {

    /**
     * Shared options that enable both memory and disk caching for every icon load.
     */
    private static final DisplayImageOptions DISPLAY_OPTIONS;

    static {
        DisplayImageOptions.Builder displayOptionsBuilder=
                new DisplayImageOptions.Builder();
        displayOptionsBuilder.cacheInMemory(true);
        displayOptionsBuilder.cacheOnDisk(true);
        DISPLAY_OPTIONS = displayOptionsBuilder.build();
    }

    public static void initImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Only the first call configures the loader; later calls leave it unchanged.
        if (!imageLoader.isInited()) {
            Context appContext = context.getApplicationContext();
            ImageLoaderConfiguration.Builder imageLoaderConfig =
                    new ImageLoaderConfiguration.Builder(appContext);
            // Caps the memory cache at 15 percent of the memory available to the app.
            imageLoaderConfig.memoryCacheSizePercentage(15);
            File cacheDir = CacheDirUtils.getCacheDirectory(context);
            imageLoaderConfig.diskCache(new UnlimitedDiskCache(cacheDir));
            AppIconFetcher appIconFetcher = new AppIconFetcher(appContext);
            imageLoaderConfig.imageDownloader(appIconFetcher);
            ImageLoaderConfiguration config = imageLoaderConfig.build();
            imageLoader.init(config);
        }
    }

    public static Bitmap getIcon(AppEntry entry) {
        String uri = buildIconUri(entry);
        return ImageLoader.getInstance().loadImageSync(uri, DISPLAY_OPTIONS);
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
        ImageLoader imageLoader = ImageLoader.getInstance();
        DiskCache cache = imageLoader.getDiskCache();
        String uri = buildIconUri(entry);
        // Checks the disk cache file directly, so an icon that is already cached causes no load at
        // all.
        File cachedFile = cache.get(uri);
        boolean isCached = false;
        if (cachedFile != null) {
            isCached = cachedFile.exists();
        }
        if (!isCached) {
            // This will preload icon in cache
            imageLoader.loadImageSync(uri, DISPLAY_OPTIONS);
        }
    }
}
