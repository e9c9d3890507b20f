/*
 * Checks whether Google Play services are available and registers the app with GCM for the wrapped
 * Activity. onCreate compares the stored registration id and app version with the installed
 * versionCode. When the id is empty or the version differs, it registers on a new background
 * thread and then stores both values. checkPlayServices does not gate onCreate; the two are
 * separate calls.
 */
package com.torteria.blokker.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.R;

import java.io.IOException;

/**
 * Registers the app with GCM once per app version and keeps the registration id in AppPreferences.
 */
public class GCMManager {

    private final Activity activity;

    public GCMManager(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPlayServices() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Registers off the main thread when no id is stored, or when it was stored by another app
     * version.
     */
    public void onCreate() throws PackageManager.NameNotFoundException {
        final AppPreferences preferences = new AppPreferences(activity);
        // The check uses versionCode, not versionName. For example, a stored 0 against an
        // installed 1 forces a new registration.
        final int appVersion = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionCode;
        if (TextUtils.isEmpty(preferences.getRegistrationId()) || preferences.getAppVersion() != appVersion) {
            // The thread uses the application context and the sender id read here, not the
            // Activity, for the GCM call.
            final Context context = activity.getApplicationContext();
            final String senderId = activity.getString(R.string.gcm_sender_id);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // register blocks on the network. On IOException nothing is stored, so the
                        // next onCreate tries again.
                        String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
                        preferences.setRegistrationId(registrationId);
                        preferences.setAppVersion(appVersion);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
