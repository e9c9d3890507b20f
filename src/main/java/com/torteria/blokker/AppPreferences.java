/*
 * Stores the app's persistent state in three private SharedPreferences files (locked apps,
 * settings, GCM data), each named by a string resource and opened once in the constructor. Each
 * value has a typed getter that falls back to a fixed default when the key is absent, and a setter
 * that writes with commit(), which finishes the write before it returns. Setters for the
 * locked-app set and several settings then send an in-process LocalBroadcastManager intent, so
 * listeners can re-read the value as soon as the broadcast arrives.
 */
package com.torteria.blokker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

public class AppPreferences {

    /**
     * The locked set is stored as the keys of this file: each package name is a key, and its value
     * is never read.
     */
    private SharedPreferences lockedAppsPrefs;
    private SharedPreferences settingsPrefs;
    private SharedPreferences gcmPrefs;
    /**
     * Used after construction for resource strings and to reach LocalBroadcastManager.
     */
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.lockedAppsPrefs
                = this.context.getSharedPreferences(this.context
                .getString(R.string.shared_preferences_locked_apps), Context.MODE_PRIVATE);
        this.settingsPrefs
                = this.context.getSharedPreferences(this.context
                .getString(R.string.shared_preferences_settings), Context.MODE_PRIVATE);
        this.gcmPrefs
                = this.context.getSharedPreferences(this.context
                .getString(R.string.shared_preferences_gcm), Context.MODE_PRIVATE);
    }

    public Set<String> getLockedApps() {
        // Copies the key set into a new HashSet, so changes the caller makes do not reach the map
        // returned by getAll(); an empty file gives an empty set.
        return new HashSet<String>(lockedAppsPrefs.getAll().keySet());
    }

    public void addLockedApp(String packageName) {
        // Only the key's presence matters, so the value is an empty string; adding a name already
        // present leaves the set unchanged but still broadcasts.
        lockedAppsPrefs.edit().putString(packageName, "").commit();
        // Sent after commit() so a receiver that calls getLockedApps() already sees the new entry.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.apps_set_changed"));
    }

    public void removeLockedApp(String packageName) {
        // Removing a name that is absent changes nothing, yet the change broadcast still goes out.
        lockedAppsPrefs.edit().remove(packageName).commit();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.apps_set_changed"));
    }

    public String getPassword() {
        // An empty string means no password is stored; StartActivity treats it, like an empty
        // secret question or answer, as setup not done.
        return settingsPrefs.getString("password", "");
    }

    public void setPassword(String password) {
        settingsPrefs.edit().putString("password", password).commit();
    }

    public void setSecretQuestion(String secretQuestion) {
        settingsPrefs.edit().putString("secret_question", secretQuestion).commit();
    }

    public void setSecretAnswer(String secretAnswer) {
        settingsPrefs.edit().putString("secret_answer", secretAnswer).commit();
    }

    public String getSecretQuestion() {
        return settingsPrefs.getString("secret_question", "");
    }

    public String getSecretAnswer() {
        return settingsPrefs.getString("secret_answer", "");
    }

    public void setRegistrationId(String regId) {
        gcmPrefs.edit().putString("registration_id", regId).commit();
    }

    public String getRegistrationId() {
        return gcmPrefs.getString("registration_id", "");
    }

    public void setAppVersion(int version) {
        gcmPrefs.edit().putInt("app_version", version).commit();
    }

    public int getAppVersion() {
        // Returns -1 when no version has been stored.
        return gcmPrefs.getInt("app_version", -1);
    }

    public void setFirstStart(boolean firstStart) {
        settingsPrefs.edit().putBoolean("is_first_start", firstStart).commit();
    }

    public boolean isFirstStart() {
        // Defaults to true, so a fresh install reads as first start until setFirstStart(false) is
        // called; the two flags below behave the same way.
        return settingsPrefs.getBoolean("is_first_start", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        settingsPrefs.edit().putBoolean("is_first_launch", firstLaunch).commit();
    }

    public boolean isFirstLaunch() {
        return settingsPrefs.getBoolean("is_first_launch", true);
    }

    public void setFirstGeneralModeLaunch(boolean firstLaunch) {
        settingsPrefs
            .edit().putBoolean("is_first_general_mode_launch", firstLaunch).commit();
    }

    public boolean isFirstGeneralModeLaunch() {
        return settingsPrefs.getBoolean("is_first_general_mode_launch", true);
    }

    public boolean isGcmSubscribed() {
        // Defaults to true while the key is absent; no setter in this class writes it.
        return gcmPrefs.getBoolean("gcm_subscribed", true);
    }

    public void setPreventUninstall(boolean prevent) {
        settingsPrefs.edit().putBoolean("prevent_uninstall", prevent).commit();
        // Broadcast only after the commit, like every other change notice here, so listeners read
        // the stored value.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.prevent_uninstall_changed"));
    }

    public boolean isPreventUninstall() {
        return settingsPrefs.getBoolean("prevent_uninstall", false);
    }

    public void setAllowAirplaneMode(boolean allow) {
        settingsPrefs.edit().putBoolean("allow_airplane_mode", allow).commit();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.allow_airplane_mode_changed"));
    }

    public boolean isAllowAirplaneMode() {
        return settingsPrefs.getBoolean("allow_airplane_mode", false);
    }

    public void setLanguage(String language) {
        settingsPrefs.edit().putString("language", language).commit();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.language_changed"));
    }

    public String getLanguage() {
        // The fallback comes from a string resource, so it can differ with the resource
        // configuration when no language has been saved.
        String defLanguage = context.getString(R.string.default_language);
        return settingsPrefs.getString("language", defLanguage);
    }

    public void setOperatingMode(int mode) {
        settingsPrefs.edit().putInt("operating_mode", mode).commit();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.operating_mode_changed"));
    }

    public int getOperatingMode() {
        // Returns 2 when no mode has been saved; WelcomeActivity stores the mode chosen during
        // setup.
        return settingsPrefs.getInt("operating_mode", 2);
    }

    public void setAdFree(boolean isFree) {
        settingsPrefs.edit().putBoolean("ad_free", isFree).commit();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.torteria.blokker.ad_free_changed"));
    }

    public boolean isAdFree() {
        return settingsPrefs.getBoolean("ad_free", false);
    }
}
