/*
 * Shows a dialog on a translucent screen that cannot be dismissed by back or an outside tap, so
 * one of its two buttons must be pressed. Yes starts the protection service if it needs starting
 * and finishes; no just finishes. Both buttons first ask ActivityGuard whether the activity is
 * alive, and do nothing when it is not.
 */
package com.torteria.blokker;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.StatusBarUtils;
import com.torteria.blokker.service.AppProtectionService;

public class UpgradeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentStatusBar(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upgrade_dialog_title);
        builder.setMessage(R.string.upgrade_dialog_message);
        // With cancel disabled, the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.upgrade_dialog_yes,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final Activity activity = UpgradeActivity.this;
                // If the guard reports the activity not alive, the service is not started and
                // finish() is not called.
                if (ActivityGuard.isAlive(activity)) {
                    AppProtectionService.startIfNeeded("UpgradeActivity", activity);
                    activity.finish();
                }
            }
        });
        builder.setNegativeButton(R.string.upgrade_dialog_no,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final Activity activity = UpgradeActivity.this;
                if (ActivityGuard.isAlive(activity)) {
                    activity.finish();
                }
            }
        });
        builder.create().show();
    }
}
