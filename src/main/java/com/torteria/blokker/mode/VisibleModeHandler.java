/*
 * Implements the visible operating mode. It builds a launch detector for the protection service,
 * picking one per API level, routes activity results from EntranceActivity and the screens it
 * leads to, and starts or stops the service on request. Each detector's run holds the service's
 * lock and reads the foreground app. When that app is in protectedPackages or lockedApps, the
 * detector opens GuardActivity for that package. A package let through by the service's pending
 * package is remembered in unlockedPackage and skipped until another package reaches the
 * foreground. On Jelly Bean and below, restoreCompatibility turns compat mode off, while the older
 * detector turns it on when airplane mode is allowed.
 */
package com.torteria.blokker.mode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.CheckSecretActivity;
import com.torteria.blokker.EnterSecretActivity;
import com.torteria.blokker.EntranceActivity;
import com.torteria.blokker.GuardActivity;
import com.torteria.blokker.MainActivity;
import com.torteria.blokker.PasswordActivity;
import com.torteria.blokker.R;
import com.torteria.blokker.StartActivity;
import com.torteria.blokker.helpers.CompatUtils;
import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.service.AppComponentKey;
import com.torteria.blokker.service.AppProtectionService;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Set;

public class VisibleModeHandler implements ModeHandler {
    /**
     * Shared state for both visible detectors, taken from the service once at construction; only
     * protectedPackages is replaced later, by reloadWhitelist.
     */
    private abstract static class VisibleDetectorBase implements LaunchDetector {
        protected final AppProtectionService service;
        protected final Object lock;
        protected final String ownPackage;
        protected final String launcherPackage;
        protected final Set<AppComponentKey> lockedApps;
        protected final AppPreferences settings;
        protected Set<String> protectedPackages;
        protected boolean errorReported = false;
        /**
         * Package currently let through after a one-time pass; it is cleared as soon as any
         * different package is seen on top, including this app or the launcher.
         */
        protected String unlockedPackage;
        public VisibleDetectorBase(AppProtectionService service) {
            this.service = service;
            lock = this.service.getLock();
            protectedPackages = this.service.getProtectedPackages();
            ownPackage = this.service.getOwnPackageName();
            launcherPackage = this.service.getLauncherPackage();
            lockedApps = this.service.getResolvedActivities();
            settings = this.service.getSettings();
        }

        /**
         * Nothing is captured here, because restoreCompatibility in this mode does not depend on a
         * saved state.
         */
        @Override
        public void onCycleEnd() {
            // do nothing
        }

        @Override
        public void reloadWhitelist() {
            protectedPackages = service.getProtectedPackages();
        }

        @Override
        public void restoreCompatibility() {
            // Switches compat mode and flag off whenever they are on, regardless of the
            // airplane-mode setting.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                if (CompatUtils.isCompatEnabled(service)) {
                    CompatUtils.setCompatMode(service, false);
                    CompatUtils.setCompatFlag(service, false);
                }
            }
        }
    }

    /**
     * Reads the foreground app from usage stats and matches lockedApps by package only.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class LollipopVisibleDetector extends VisibleDetectorBase {

        public LollipopVisibleDetector(AppProtectionService service) {
            super(service);
        }

        @Override
        public void run() {
            try {
                synchronized (lock) {
                    boolean locked;
                    String packageName;
                    long time = System.currentTimeMillis();
                    UsageStatsManager usageManager = (UsageStatsManager)service.getSystemService(Context.USAGE_STATS_SERVICE);
                    // Same 780 ms daily-bucket query as the hidden detector; a null or empty
                    // result skips detection but still updates the notification.
                    List<UsageStats> stats = usageManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 780L, time);
                    if ((stats != null) && (stats.size() > 0)) {
                        UsageStats st = stats.get(0);
                        // Keeps the most recently used entry; on equal times the earlier entry
                        // stays.
                        for (int i = 1; i < stats.size(); i++) {
                            UsageStats cmp = stats.get(i);
                            if (cmp.getLastTimeUsed() > st.getLastTimeUsed())
                                st = cmp;
                        }
                        packageName = st.getPackageName();
                        // Checked before the own-package and launcher tests, so leaving to either
                        // one ends the pass. Example: pending "x" is seen and unlockedPackage
                        // becomes "x"; later runs with "x" on top return here; once the launcher
                        // is on top the field clears, and reopening "x" shows the guard again.
                        if (unlockedPackage != null) {
                            if (unlockedPackage.equals(packageName))
                                return;
                            unlockedPackage = null;
                        }
                        if (ownPackage.equals(packageName)) {
                            // we can always return to startup screen
                            return;
                        }
                        if (launcherPackage.equals(packageName)) {
                            return;
                        }
                        locked = false;
                        if (protectedPackages.contains(packageName))
                            locked = true;
                        else
                            for (AppComponentKey app : lockedApps)
                                if (app.packageName != null)
                                    if (app.packageName.equals(packageName)) {
                                        locked = true;
                                        break;
                                    }
                        if (locked) {
                            // a package that was just unlocked passes once
                            String pendingPackage = service.getPendingPackage();
                            // The pending package is consumed and moved into unlockedPackage, so
                            // the pass lasts while that package stays in front rather than for one
                            // check.
                            if ((pendingPackage != null) && pendingPackage.equals(packageName)) {
                                service.setPendingPackage(null);
                                unlockedPackage = pendingPackage;
                                return;
                            }
                            Context context = service.getBaseContext();
                            Intent guardIntent = new Intent(context, GuardActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                            // context; the extra carries the blocked package to GuardActivity.
                            guardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            guardIntent.putExtra("packageName", packageName);
                            service.startActivity(guardIntent);
                        }
                    }
                    // The early returns above leave without this notification update.
                    service.updateNotification();
                }
            } catch (Throwable ex) {
                // Throwable is caught so run never throws, and only the first failure of this
                // instance is reported; a Flurry failure is swallowed too.
                if (!errorReported) {
                    errorReported = true;
                    try {
                        FlurryAgent.onStartSession(service);
                        FlurryAgent.onError("GeneralLaunchDetectorLollipopError", ex.getMessage(), ex);
                        FlurryAgent.onEndSession(service);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads the top running task and matches lockedApps by package and activity class together;
     * blocking opens GuardActivity rather than switching tasks.
     */
    private static class PreLollipopVisibleDetector extends VisibleDetectorBase {

        public PreLollipopVisibleDetector(AppProtectionService service) {
            super(service);
        }

        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            try {
                synchronized (lock) {
                    boolean locked;
                    ActivityManager activityManager = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                    String packageName;
                    // With no running tasks, detection is skipped, but the compat and notification
                    // steps still run.
                    if (runningTasks.size() > 0) {
                        ComponentName topActivity = runningTasks.get(0).topActivity;
                        packageName = topActivity.getPackageName();
                        String className = topActivity.getClassName();
                        // Same one-time-pass tracking as the Lollipop detector: any other package
                        // on top clears unlockedPackage.
                        if (unlockedPackage != null) {
                            if (unlockedPackage.equals(packageName))
                                return;
                            unlockedPackage = null;
                        }
                        if (ownPackage.equals(packageName)) {
                            // we can always return to startup screen
                            return;
                        }
                        if (launcherPackage.equals(packageName)) {
                            return;
                        }
                        locked = false;
                        // Both the package and the class of a lockedApps entry must be non-null
                        // and equal to those of the top activity.
                        if (protectedPackages.contains(packageName))
                            locked = true;
                        else
                            for (AppComponentKey app : lockedApps)
                                if ((app.packageName != null) && (app.activityClassName != null))
                                    if (app.packageName.equals(packageName) && app.activityClassName.equals(className)) {
                                        locked = true;
                                        break;
                                    }
                        if (locked) {
                            // a package that was just unlocked passes once
                            String pendingPackage = service.getPendingPackage();
                            if ((pendingPackage != null) && pendingPackage.equals(packageName)) {
                                service.setPendingPackage(null);
                                unlockedPackage = pendingPackage;
                                return;
                            }
                            Context context = service.getBaseContext();
                            Intent guardIntent = new Intent(context, GuardActivity.class);
                            guardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            guardIntent.putExtra("packageName", packageName);
                            service.startActivity(guardIntent);
                        }
                    }
                    // On Jelly Bean and below, turns compat mode on when airplane mode is allowed
                    // and it is off, on each pass that doesn't return early; restoreCompatibility
                    // is what turns it back off.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        if (settings.isAllowAirplaneMode() && !CompatUtils.isCompatEnabled(service)) {
                            CompatUtils.setCompatMode(service, true);
                            CompatUtils.setCompatFlag(service, true);
                        }
                    }
                    service.updateNotification();
                }
            } catch (Throwable ex) {
                if (!errorReported) {
                    errorReported = true;
                    try {
                        FlurryAgent.onStartSession(service);
                        FlurryAgent.onError("GeneralLaunchDetectorDefaultError", ex.getMessage(), ex);
                        FlurryAgent.onEndSession(service);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    @Override
    public LaunchDetector createDetector(AppProtectionService service) {
        // Lollipop and later get the usage-stats detector; older releases get the running-tasks
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new LollipopVisibleDetector(service);
        return new PreLollipopVisibleDetector(service);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void handleActivityResult(StartActivity activity, int requestCode, int resultCode, Intent data) {
        // Only these request codes are handled; 300 closes the app on any result other than 301,
        // while 400, 800 and 1000 ignore unmatched results.
        switch (requestCode) {
            case 300:
                if (resultCode == 301) {
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    activity.launchForResult(mainIntent, 700);
                }
                else
                    activity.closeApp();
                break;
            case 400:
                if (resultCode == 401) {
                    Intent loginIntent = new Intent(activity, EnterSecretActivity.class);
                    activity.launchForResult(loginIntent, 500);
                }
                break;
            case 800:
                if (resultCode == 801) {
                    Intent passwordIntent = new Intent(activity, PasswordActivity.class);
                    passwordIntent.putExtra("state", 2);
                    activity.launchForResult(passwordIntent, 400);
                }
                break;
            // EntranceActivity answers under 1000: 1001 opens MainActivity under 700, and 1002
            // opens CheckSecretActivity under 800, whose 801 leads to PasswordActivity with state
            // 2 under 400 and then, on 401, to EnterSecretActivity under 500.
            case 1000:
                if (resultCode == 1001) {
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    activity.launchForResult(mainIntent, 700);
                }
                else if (resultCode == 1002) {
                    Intent loginIntent = new Intent(activity, CheckSecretActivity.class);
                    activity.launchForResult(loginIntent, 800);
                }
                break;
        }
    }

    @Override
    public void openDeactivationScreen(StartActivity activity) {
        // Activation and deactivation both open EntranceActivity under request 1000, so only its
        // result decides the next screen.
        Intent deactivateIntent = new Intent(activity, EntranceActivity.class);
        activity.launchForResult(deactivateIntent, 1000);
    }

    @Override
    public void openActivationScreen(StartActivity activity) {
        Intent activateIntent = new Intent(activity, EntranceActivity.class);
        activity.launchForResult(activateIntent, 1000);
    }

    @Override
    public void applyServiceAction(MainActivity activity, int action) {
        // Action 1 sends the stop action and action 2 the start action to AppProtectionService;
        // any other value does nothing.
        if (action == 1) {
            Intent stopIntent = new Intent(activity, AppProtectionService.class);
            stopIntent.setAction("com.torteria.blokker.service.AppProtectionService.stop_lock_service");
            activity.startService(stopIntent);
        }
        else if (action == 2) {
            Intent startIntent = new Intent(activity, AppProtectionService.class);
            startIntent.setAction("com.torteria.blokker.service.AppProtectionService.start_lock_service");
            activity.startService(startIntent);
        }
    }

    @Override
    public boolean isFirstLaunch(Context context) {
        AppPreferences settings = new AppPreferences(context);
        // Reads the visible mode's own first-launch flag, separate from the one the hidden mode
        // reads.
        return settings.isFirstGeneralModeLaunch();
    }

    @Override
    public Dialog createFirstLaunchDialog(Activity activity, DialogInterface.OnClickListener listener) {
        return DialogUtils.showOkDialog(activity, activity.getString(R.string.general_operating_mode_first_launch_message), listener);
    }

    @Override
    public void onFirstLaunchConfirmed(Activity activity) {
        AppPreferences settings = new AppPreferences(activity);
        // Clears the flag, then starts the service with the same start action that
        // applyServiceAction sends for action 2.
        settings.setFirstGeneralModeLaunch(false);
        // set service for start action
        Intent startIntent = new Intent(activity, AppProtectionService.class);
        startIntent.setAction("com.torteria.blokker.service.AppProtectionService.start_lock_service");
        activity.startService(startIntent);
    }
}
