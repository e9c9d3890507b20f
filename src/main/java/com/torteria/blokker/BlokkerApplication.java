package com.torteria.blokker;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class BlokkerApplication extends Application {

    /**
     * The device's language as it was at start, before a stored language replaced the default
     * Locale.
     */
    private String deviceLanguage;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceLanguage = Locale.getDefault().getLanguage();
        // An empty stored language means the device's language.
        String language = new AppPreferences(this).getLanguage();
        if (!TextUtils.isEmpty(language)) {
            setLocale(language);
        }
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    public void setLocale(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
