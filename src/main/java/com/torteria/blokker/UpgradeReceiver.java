package com.torteria.blokker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives MY_PACKAGE_REPLACED after the app is updated and asks, through UpgradeActivity, whether
 * protection should run again.
 */
public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent upgradeIntent = new Intent(context, UpgradeActivity.class);
        upgradeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(upgradeIntent);
    }
}
