/*
 * A notification listener that clears all clearable notifications whenever a new one is posted
 * while protection is saved as on (state 1). A static flag records whether the system currently
 * has the listener bound, set in onBind and cleared in onUnbind.
 */
package com.torteria.blokker.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationProtectionService extends NotificationListenerService {

    /**
     * Static, so the flag is shared by every instance in the process.
     */
    private static boolean listenerBound = false;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        listenerBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean rebind = super.onUnbind(intent);
        listenerBound = false;
        return rebind;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (AppProtectionService.getSavedState(this) == 1) {
            cancelAllNotifications();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
