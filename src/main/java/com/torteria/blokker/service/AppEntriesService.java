package com.torteria.blokker.service;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Set;

/**
 * The RoboSpice service that runs MainActivity's AppEntriesLoader requests. Nothing is cached:
 * the loader keeps its own AppEntryCache.
 */
public class AppEntriesService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application) {
        return new CacheManager();
    }

    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        // The loader reads installed apps and preferences through this service's context.
        if (request.getSpiceRequest() instanceof AppEntriesLoader) {
            ((AppEntriesLoader) request.getSpiceRequest()).setService(this);
        }
        super.addRequest(request, listRequestListener);
    }
}
