/*
 * Mutable record of one app row, holding package and activity names, label, locked flag, and
 * install and update times. The copy constructor lets a copy change its label or locked flag
 * without touching the original.
 */
package com.torteria.blokker.service;

/**
 * One launchable app in the list.
 */
public class AppEntry {

    private String packageName;
    private String activityName;
    private String label;
    private boolean locked;
    private long installDate;
    private long updateDate;

    public AppEntry() {
    }

    /**
     * Copies field by field. The String fields end up as shared references, and Strings are
     * immutable, so the copy stays independent.
     */
    public AppEntry(AppEntry other) {
        packageName = other.packageName;
        activityName = other.activityName;
        label = other.label;
        locked = other.locked;
        installDate = other.installDate;
        updateDate = other.updateDate;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long getInstallDate() {
        return installDate;
    }

    public void setInstallDate(long installDate) {
        this.installDate = installDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
