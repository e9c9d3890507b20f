/*
 * A process-wide cache of collected app entries keyed by package and activity name, created lazily
 * with double-checked locking on a volatile field. Every read and write locks the map. Entries are
 * wrapped in new AppEntry(...) both when stored and when handed out.
 */
package com.torteria.blokker.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppEntryCache {

    private static volatile AppEntryCache INSTANCE = null;

    public static AppEntryCache getInstance() {
        if (INSTANCE == null) {
            synchronized (AppEntryCache.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AppEntryCache();
                }
            }
        }
        return INSTANCE;
    }

    private final HashMap<String, AppEntry> entries = new HashMap<String, AppEntry>();

    protected AppEntryCache() {}

    private String keyOf(AppEntry entry) {
        // Entries with the same package and activity collapse to a single key, and the last one in
        // the list wins.
        return entry.getPackageName() + ":" + entry.getActivityName();
    }

    public void setEntries(List<AppEntry> data) {
        synchronized (entries) {
            // Replaces the whole content rather than merging with it.
            entries.clear();
            for(AppEntry entry : data) {
                String stringKey = keyOf(entry);
                entries.put(stringKey, new AppEntry(entry));
            }
        }
    }

    public List<AppEntry> getEntries() {
        synchronized (entries) {
            // The order follows HashMap iteration and is unspecified, which is why callers sort
            // the list themselves.
            ArrayList<AppEntry> list = new ArrayList<AppEntry>(entries.size());
            for(AppEntry entry : entries.values()) {
                list.add(new AppEntry(entry));
            }
            return list;
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    public boolean hasEntries() {
        synchronized (entries) {
            return entries.size() > 0;
        }
    }
}
