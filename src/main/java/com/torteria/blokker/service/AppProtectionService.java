/*
 * Owns a one-thread scheduled executor that repeatedly runs the LaunchDetector built for the mode
 * chosen by ModeFactory. The detector is handed this service and can read, through its public
 * getters, the locked packages, their launch activities, the launcher package, settings and a
 * pending package. Starting and stopping also forward the matching action to DiagnosticService,
 * refresh the foreground notification and push the new state to every connected client. The lock
 * object guards detector and pendingPackage, because cycles run on the executor thread while
 * messages and broadcasts arrive on the main thread.
 */
package com.torteria.blokker.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.R;
import com.torteria.blokker.helpers.ReportingScheduledExecutor;
import com.torteria.blokker.helpers.ServiceUtils;
import com.torteria.blokker.mode.LaunchDetector;
import com.torteria.blokker.mode.ModeFactory;
import com.torteria.blokker.mode.ModeHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * The protection service. The start action runs the operating mode's launch detector on a
 * schedule; the stop action ends it. The state (1 running, 2 stopped) is saved, so it survives a
 * restart. Clients talk to it through a Messenger: 3 connects and is answered with 4 carrying the
 * state in arg1, 5 disconnects, 6 passes the package in the data's "packageName" once.
 */
public class AppProtectionService extends Service {

    /**
     * Senders must use exactly these strings; ActivationActivity builds its start intent with the
     * same text.
     */
    private static final String START_ACTION = "com.torteria.blokker.service.AppProtectionService.start_lock_service";
    private static final String STOP_ACTION = "com.torteria.blokker.service.AppProtectionService.stop_lock_service";
    /**
     * setState saves the state under this key in the settings SharedPreferences; getSavedState
     * reads it and falls back to 2.
     */
    private static final String STATE_KEY = "protection_state";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Shorter than the 780 ms window in which the detectors look for the foreground app.
     */
    private static final long CHECK_PERIOD = 500L;

    // 1 - running, 2 - stopped
    private int state = 2;
    /**
     * Shared with the detector through getLock, so both sides synchronize on the same object.
     */
    private final Object lock = new Object();
    /**
     * IncomingHandler holds the service only weakly, so the messenger's handler does not keep a
     * destroyed service reachable.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(this));
    /**
     * Changed only from onStartCommand and the handler, both on the main thread, so no lock is
     * taken around it.
     */
    private final List<Messenger> clients = new ArrayList<Messenger>();
    private ScheduledExecutorService executor;
    /**
     * Non-null exactly while protection runs. startProtection uses it to ignore a repeated start,
     * and stopProtection uses it to skip cancelling when nothing runs.
     */
    private Future<?> scheduledTask;
    private LaunchDetector detector;
    private boolean hidden;
    /**
     * Records whether startForeground is in effect, so updateNotification switches only when the
     * wanted state changes.
     */
    private boolean notificationShown;
    private String pendingPackage;
    private AppPreferences settings;

    /**
     * Reloads the running detector's whitelist when the locked set changes. Taking the lock keeps
     * this from racing stopProtection while it clears detector.
     */
    private BroadcastReceiver appsSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                if (detector != null) {
                    detector.reloadWhitelist();
                }
            }
        }
    };

    /**
     * Reads the persisted value straight from SharedPreferences, so it works from any Context
     * without the service running.
     */
    public static int getSavedState(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences_settings),
                Context.MODE_PRIVATE).getInt(STATE_KEY, 2);
    }

    /**
     * Starts protection when it was on (saved state 1) and the service is not running, for example
     * after an update.
     */
    public static void startIfNeeded(String caller, Context context) {
        // Resends start only when protection was on and the service is not already running.
        if (getSavedState(context) == 1
                && !ServiceUtils.isServiceRunning(context, AppProtectionService.class)) {
            Log.d("AppProtectionService", "Started by " + caller);
            Intent intent = new Intent(context, AppProtectionService.class);
            intent.setAction(START_ACTION);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new AppPreferences(this);
        // A single worker thread, so detector cycles never overlap.
        executor = new ReportingScheduledExecutor(this, 1, new BasicThreadFactory.Builder().build());
        LocalBroadcastManager.getInstance(this).registerReceiver(appsSetReceiver,
                new IntentFilter("com.torteria.blokker.apps_set_changed"));
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first so no reload reaches a detector whose executor is gone.
        // shutdownNow then interrupts a running cycle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appsSetReceiver);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * A null intent means the system recreated the sticky service: protection resumes when its
     * saved state is 1.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with an unknown or null action does nothing here, yet the service still
        // returns START_STICKY.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        } else if (getSavedState(this) == 1) {
            action = START_ACTION;
        }
        if (START_ACTION.equals(action)) {
            startProtection();
        } else if (STOP_ACTION.equals(action)) {
            stopProtection();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled above.
        return START_STICKY;
    }

    private void startProtection() {
        // A second start while running keeps the existing task and notifies nobody.
        if (scheduledTask == null) {
            // The state is saved before scheduling, so a process restart during setup still
            // resumes protection through onStartCommand.
            setState(1);
            ModeHandler modeHandler = ModeFactory.create(this);
            // Read once per start; updateNotification uses it to decide whether to show the
            // notification.
            hidden = modeHandler.isHidden();
            final LaunchDetector cycle = modeHandler.createDetector(this);
            detector = cycle;
            // The task runs the local cycle; the detector field is what the receiver and
            // stopProtection see. Fixed delay means each cycle begins CHECK_PERIOD ms after the
            // previous one ends, so a slow cycle only pushes the next one back. onCycleEnd runs
            // after every run on the same thread.
            scheduledTask = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    cycle.run();
                    cycle.onCycleEnd();
                }
            }, 0L, CHECK_PERIOD, TimeUnit.MILLISECONDS);
            sendDiagnosticAction("com.torteria.blokker.service.DiagnosticService.start_diagnostic_service");
            updateNotification();
            sendState();
        }
    }

    private void stopProtection() {
        if (scheduledTask != null) {
            // cancel(true) interrupts a cycle in progress but does not wait for it to return.
            scheduledTask.cancel(true);
            scheduledTask = null;
            synchronized (lock) {
                // The detector restores what it changed before it is dropped. Clearing the field
                // under the lock stops the whitelist receiver from reaching it.
                detector.restoreCompatibility();
                detector = null;
            }
        }
        // Stop always saves 2 and notifies, even when nothing was running, so a stop sent to a
        // recreated service still settles the saved state.
        setState(2);
        sendDiagnosticAction("com.torteria.blokker.service.DiagnosticService.stop_diagnostic_service");
        updateNotification();
        sendState();
    }

    private void sendDiagnosticAction(String action) {
        Intent intent = new Intent(this, DiagnosticService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void setState(int newState) {
        state = newState;
        // commit writes synchronously, so getSavedState sees the new value as soon as this
        // returns.
        getSharedPreferences(getString(R.string.shared_preferences_settings), MODE_PRIVATE)
                .edit().putInt(STATE_KEY, newState).commit();
    }

    private void sendState() {
        for (Messenger client : clients) {
            sendState(client);
        }
    }

    private void sendState(Messenger client) {
        try {
            // Message what 4 carries the state in arg1. A dead client throws RemoteException,
            // which is only printed, and the client stays in the list.
            client.send(Message.obtain(null, 4, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the ongoing notification while protection runs in a mode that is not hidden.
     */
    public synchronized void updateNotification() {
        // For example, state 1 in a hidden mode gives false, so no notification appears, and
        // stopping gives false, which removes a shown one through stopForeground(true).
        boolean show = state == 1 && !hidden;
        if (show != notificationShown) {
            notificationShown = show;
            if (show) {
                startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_on)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.protection_notification))
                        .setOngoing(true)
                        .build());
            } else {
                stopForeground(true);
            }
        }
    }

    public Object getLock() {
        return lock;
    }

    /**
     * The locked package names.
     */
    public Set<String> getProtectedPackages() {
        return settings.getLockedApps();
    }

    /**
     * The launch activity of each locked package.
     */
    public Set<AppComponentKey> getResolvedActivities() {
        // Packages with no launch intent or component are left out, so this set can be smaller
        // than getProtectedPackages.
        Set<AppComponentKey> activities = new HashSet<AppComponentKey>();
        PackageManager pm = getPackageManager();
        for (String packageName : getProtectedPackages()) {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null && launchIntent.getComponent() != null) {
                AppComponentKey key = new AppComponentKey();
                key.packageName = packageName;
                key.activityClassName = launchIntent.getComponent().getClassName();
                activities.add(key);
            }
        }
        return activities;
    }

    public String getOwnPackageName() {
        return getPackageName();
    }

    public String getLauncherPackage() {
        return AppEntriesLoader.getHomePackageName(getPackageManager());
    }

    public AppPreferences getSettings() {
        return settings;
    }

    /**
     * Reads and writes both go through the lock, so a value set from a message is visible to other
     * threads.
     */
    public String getPendingPackage() {
        synchronized (lock) {
            return pendingPackage;
        }
    }

    public void setPendingPackage(String packageName) {
        synchronized (lock) {
            pendingPackage = packageName;
        }
    }

    private static class IncomingHandler extends Handler {

        private final WeakReference<AppProtectionService> serviceRef;

        public IncomingHandler(AppProtectionService service) {
            this.serviceRef = new WeakReference<AppProtectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected service means the message came after the service was gone, so it falls
            // to the default handling.
            AppProtectionService service = serviceRef.get();
            if (service == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                // client connected: remember it and tell it the state
                case 3:
                    // replyTo is the client's Messenger. A client that connects twice is added
                    // twice and gets each state twice, and case 5's remove drops only one entry.
                    service.clients.add(msg.replyTo);
                    service.sendState(msg.replyTo);
                    break;
                // client leaves
                case 5:
                    service.clients.remove(msg.replyTo);
                    break;
                // package unlocked by the user: it passes once
                case 6:
                    // A Bundle without the key returns null, which clears any pending package.
                    service.setPendingPackage(msg.getData().getString("packageName"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
