/*
 * Implements the hidden operating mode. It builds a launch detector for the protection service,
 * picking one per API level, and routes the chain of activity results started from StartActivity.
 * Each detector's run holds the service's lock and reads the foreground app. If that app is in
 * protectedPackages or lockedApps, the detector either moves the user to another task or calls
 * ActivityGuard.lockActivity. Both detectors share fields gathered once from the service, and only
 * protectedPackages is refreshed later, by reloadWhitelist. On Jelly Bean and below, with airplane
 * mode allowed, the older detector turns compat mode on, while onCycleEnd and restoreCompatibility
 * capture a compat state and write it back.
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

import com.torteria.blokker.ActivationActivity;
import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.CheckSecretActivity;
import com.torteria.blokker.DeactivationActivity;
import com.torteria.blokker.EnterSecretActivity;
import com.torteria.blokker.MainActivity;
import com.torteria.blokker.PasswordActivity;
import com.torteria.blokker.R;
import com.torteria.blokker.StartActivity;
import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.CompatUtils;
import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.service.AppComponentKey;
import com.torteria.blokker.service.AppProtectionService;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Set;

public class HiddenModeHandler implements ModeHandler {
    /**
     * Holds the service state that both hidden detectors read; the references are taken once in
     * the constructor and only protectedPackages is replaced later, by reloadWhitelist.
     */
    private abstract static class HiddenDetectorBase implements LaunchDetector {
        protected final AppProtectionService service;
        /**
         * Shared monitor obtained from the service; each run body synchronizes on it.
         */
        protected final Object lock;
        protected final String ownPackage;
        protected final String launcherPackage;
        protected final Set<AppComponentKey> lockedApps;
        protected final AppPreferences settings;
        protected Set<String> protectedPackages;
        /**
         * Set after the first failure so each detector instance sends at most one Flurry error
         * report.
         */
        protected boolean errorReported = false;
        /**
         * Compat state last captured by onCycleEnd and written back by restoreCompatibility; it
         * stays false until a capture happens.
         */
        protected boolean compatActive = false;
        public HiddenDetectorBase(AppProtectionService service) {
            this.service = service;
            lock = this.service.getLock();
            protectedPackages = this.service.getProtectedPackages();
            ownPackage = this.service.getOwnPackageName();
            launcherPackage = this.service.getLauncherPackage();
            lockedApps = this.service.getResolvedActivities();
            settings = this.service.getSettings();
        }

        @Override
        public void onCycleEnd() {
            // Capture happens only on Jelly Bean and below with airplane mode allowed; otherwise
            // compatActive keeps its previous value.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                if (settings.isAllowAirplaneMode()) {
                    compatActive = CompatUtils.isCompatEnabled(service);
                }
            }
        }

        @Override
        public void reloadWhitelist() {
            protectedPackages = service.getProtectedPackages();
        }

        @Override
        public void restoreCompatibility() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                if (settings.isAllowAirplaneMode()) {
                    // Writes only when the current state differs from the saved one, and updates
                    // mode and flag together. Example: saved false, current true, so both are set
                    // to false.
                    if (CompatUtils.isCompatEnabled(service) != compatActive) {
                        CompatUtils.setCompatMode(service, compatActive);
                        CompatUtils.setCompatFlag(service, compatActive);
                    }
                }
            }
        }
    }

    /**
     * Finds the foreground app from usage stats, matches lockedApps by package only, and blocks
     * through ActivityGuard.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class LollipopHiddenDetector extends HiddenDetectorBase {

        public LollipopHiddenDetector(AppProtectionService service) {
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
                    // Asks for daily-bucket stats covering only the last 780 ms, so only apps used
                    // inside that window appear; a null or empty result skips detection but still
                    // updates the notification.
                    List<UsageStats> stats = usageManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 780L, time);
                    if ((stats != null) && (stats.size() > 0)) {
                        UsageStats st = stats.get(0);
                        // Keeps the entry with the greatest last-used time; ties keep the earlier
                        // entry because the test is strict. Example: A at 1000, B at 1200, C at
                        // 1200 gives B.
                        for (int i = 1; i < stats.size(); i++) {
                            UsageStats cmp = stats.get(i);
                            if (cmp.getLastTimeUsed() > st.getLastTimeUsed())
                                st = cmp;
                        }
                        packageName = st.getPackageName();
                        // Early returns leave the synchronized block without calling
                        // updateNotification.
                        if (ownPackage.equals(packageName)) {
                            // we can always return to startup screen
                            return;
                        }
                        if (launcherPackage.equals(packageName))
                            return;
                        locked = false;
                        // A protectedPackages hit wins outright; otherwise any lockedApps entry
                        // with the same package matches whatever its activity class, and entries
                        // with a null package are skipped.
                        if (protectedPackages.contains(packageName))
                            locked = true;
                        else
                            for (AppComponentKey app : lockedApps)
                                if (app.packageName != null)
                                    if (app.packageName.equals(packageName)) {
                                        locked = true;
                                        break;
                                    }
                        if (locked)
                            ActivityGuard.lockActivity(service);
                    }
                    service.updateNotification();
                }
            } catch (Throwable ex) {
                // Throwable is caught so a failing pass never propagates out of run; the report
                // itself is wrapped, so a Flurry failure is swallowed too.
                if (!errorReported) {
                    errorReported = true;
                    try {
                        FlurryAgent.onStartSession(service);
                        FlurryAgent.onError("HiddenLaunchDetectorLollipopError", ex.getMessage(), ex);
                        FlurryAgent.onEndSession(service);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads the top running task and matches lockedApps by package and activity class together,
     * then tries to send the user to another task before falling back to ActivityGuard.
     */
    private static class PreLollipopHiddenDetector extends HiddenDetectorBase {

        public PreLollipopHiddenDetector(AppProtectionService service) {
            super(service);
        }

        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            try {
                synchronized (lock) {
                    boolean locked;
                    ActivityManager activityManager = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
                    // The first entry is taken as the foreground task; with no tasks nothing is
                    // checked, but the compat step and notification update still run.
                    List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                    String packageName;
                    if (runningTasks.size() > 0) {
                        ComponentName topActivity = runningTasks.get(0).topActivity;
                        packageName = topActivity.getPackageName();
                        String className = topActivity.getClassName();
                        if (ownPackage.equals(packageName)) {
                            // we can always return to startup screen
                            return;
                        }
                        if (launcherPackage.equals(packageName))
                            return;
                        locked = false;
                        // Unlike the usage-stats detector, a lockedApps entry needs both package
                        // and class to be non-null and equal to those of the top activity.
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
                            // The pending package is cleared on use, so the pass covers this one
                            // detection; if the package is still on top next time, it is handled
                            // as locked again.
                            if ((pendingPackage != null) && pendingPackage.equals(packageName)) {
                                service.setPendingPackage(null);
                                locked = false;
                            }
                        }
                        if (locked) {
                            // On Honeycomb and later, walks the remaining running tasks in list
                            // order and brings forward the first whose top package is outside
                            // protectedPackages; index 0 is skipped because it is the blocked
                            // task.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                boolean moved = false;
                                for (int i = 1; i < runningTasks.size(); i++) {
                                    ComponentName top = runningTasks.get(i).topActivity;
                                    String topPackage = top.getPackageName();
                                    if (!protectedPackages.contains(topPackage)) {
                                        // found suitable activity to return
                                        activityManager.moveTaskToFront(runningTasks.get(i).id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                                        moved = true;
                                        break;
                                    }
                                }
                                // If every other task is protected, or the blocked task is the
                                // only one, the guard takes over.
                                if (!moved)
                                    ActivityGuard.lockActivity(service);
                            }
                            else {
                                // Before Honeycomb, relaunches the base intent of the first recent
                                // task outside protectedPackages whose id is not -1, the
                                // platform's marker for a task that isn't running.
                                List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                                boolean restarted = false;
                                for (ActivityManager.RecentTaskInfo rti : recentTasks) {
                                    ComponentName cmp = rti.baseIntent.getComponent();
                                    String appPackage = cmp.getPackageName();
                                    if (protectedPackages.contains(appPackage))
                                        continue;
                                    if (rti.id != -1) {
                                        // found suitable activity for restart
                                        service.startActivity(rti.baseIntent);
                                        restarted = true;
                                        break;
                                    }
                                }
                                if (!restarted)
                                    ActivityGuard.lockActivity(service);
                            }
                        }
                    }
                    // On Jelly Bean and below, turns compat mode on when airplane mode is allowed
                    // and it is off; this runs on every pass that doesn't return early, whether or
                    // not anything was locked.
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
                        FlurryAgent.onError("HiddenLaunchDetectorDefaultError", ex.getMessage(), ex);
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
            return new LollipopHiddenDetector(service);
        return new PreLollipopHiddenDetector(service);
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public void handleActivityResult(StartActivity activity, int requestCode, int resultCode, Intent data) {
        // Chains screens by request code; an unlisted code, or a non-matching result for 400 or
        // 800, does nothing. Example: deactivation answers 202 under 200, CheckSecretActivity runs
        // under 800, 801 there opens PasswordActivity with state 2 under 400, and 401 opens
        // EnterSecretActivity under 500.
        switch (requestCode) {
            // For requests 100, 200 and 300, any result other than the expected one closes the
            // app.
            case 100:
                if (resultCode == 101) {
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    activity.launchForResult(mainIntent, 700);
                }
                else {
                    activity.closeApp();
                }
                break;
            case 200:
                if (resultCode == 202) {
                    Intent loginIntent = new Intent(activity, CheckSecretActivity.class);
                    activity.launchForResult(loginIntent, 800);
                }
                else {
                    activity.closeApp();
                }
                break;
            case 300:
                if (resultCode == 301) {
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    activity.launchForResult(mainIntent, 700);
                }
                else {
                    activity.closeApp();
                }
                break;
            case 400:
                if (resultCode == 401) {
                    Intent loginIntent = new Intent(activity, EnterSecretActivity.class);
                    activity.launchForResult(loginIntent, 500);
                }
                break;
            case 800:
                if (resultCode == 801) {
                    Intent enterIntent = new Intent(activity, PasswordActivity.class);
                    enterIntent.putExtra("state", 2);
                    activity.launchForResult(enterIntent, 400);
                }
                break;
        }
    }

    @Override
    public void openDeactivationScreen(StartActivity activity) {
        Intent deactivateIntent = new Intent(activity, DeactivationActivity.class);
        activity.launchForResult(deactivateIntent, 200);
    }

    @Override
    public void openActivationScreen(StartActivity activity) {
        Intent activateIntent = new Intent(activity, ActivationActivity.class);
        activity.launchForResult(activateIntent, 100);
    }

    @Override
    public void applyServiceAction(MainActivity activity, int action) {
        // The action argument is ignored; MainActivity always finishes with result 701 for its
        // caller.
        activity.setResult(701);
        activity.finish();
    }

    @Override
    public boolean isFirstLaunch(Context context) {
        // A fresh AppPreferences is built on each call, and the hidden mode reads its own
        // first-launch flag, separate from the one VisibleModeHandler uses.
        AppPreferences settings = new AppPreferences(context);
        return settings.isFirstLaunch();
    }

    @Override
    public Dialog createFirstLaunchDialog(Activity activity, DialogInterface.OnClickListener listener) {
        return DialogUtils.showOkDialog(activity, activity.getString(R.string.hidden_operating_mode_first_launch_message), listener);
    }

    @Override
    public void onFirstLaunchConfirmed(Activity activity) {
        AppPreferences settings = new AppPreferences(activity);
        // Clears the flag that isFirstLaunch reads.
        settings.setFirstLaunch(false);
    }
}
