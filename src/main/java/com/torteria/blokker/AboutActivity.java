/*
 * Builds the about screen and fills its version line with the package's own versionName, formatted
 * through the about_version string.
 */
package com.torteria.blokker;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.torteria.blokker.helpers.StatusBarUtils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, because the framework
        // throws if a window feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
        setContentView(R.layout.activity_about);
        TextView versionView = (TextView) findViewById(R.id.text_view_about_activity_version);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version view keeps whatever text the layout gave it.
            e.printStackTrace();
        }
    }
}
