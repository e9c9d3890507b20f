/*
 * Carries one load's outcome from the loader to its listener as separate fields. Each list has its
 * own count, set independently, so a count can be present while its list stays null.
 */
package com.torteria.blokker.service;

import java.util.List;

/**
 * What AppEntriesLoader hands to the list: the requested lists (null when not requested) and the
 * counts.
 */
public class AppEntriesResult {

    private int resultFlags;
    /**
     * The counts sit apart from the lists so they still hold a value when the matching list was
     * not filled.
     */
    private int allAppsCount;
    private int lockedAppsCount;
    private int unlockedAppsCount;
    private List<AppEntry> allApps;
    private List<AppEntry> lockedApps;
    private List<AppEntry> unlockedApps;

    /**
     * The flags are only stored here; nothing in this class interprets them.
     */
    public void setResultFlags(int resultFlags) {
        this.resultFlags = resultFlags;
    }

    public int getAllAppsCount() {
        return allAppsCount;
    }

    public void setAllAppsCount(int allAppsCount) {
        this.allAppsCount = allAppsCount;
    }

    public int getLockedAppsCount() {
        return lockedAppsCount;
    }

    public void setLockedAppsCount(int lockedAppsCount) {
        this.lockedAppsCount = lockedAppsCount;
    }

    public void setUnlockedAppsCount(int unlockedAppsCount) {
        this.unlockedAppsCount = unlockedAppsCount;
    }

    public void setAllApps(List<AppEntry> allApps) {
        this.allApps = allApps;
    }

    public List<AppEntry> getLockedApps() {
        return lockedApps;
    }

    public void setLockedApps(List<AppEntry> lockedApps) {
        this.lockedApps = lockedApps;
    }

    public List<AppEntry> getUnlockedApps() {
        return unlockedApps;
    }

    public void setUnlockedApps(List<AppEntry> unlockedApps) {
        this.unlockedApps = unlockedApps;
    }
}
