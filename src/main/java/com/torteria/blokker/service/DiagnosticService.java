/*
 * A watchdog service that, once started, checks every 3 seconds whether AppProtectionService
 * should be running according to its saved state. If it should be running but is not, the check
 * asks StarterService to bring it up. Two intent actions start and stop the checks. A null intent
 * resumes checking only when the saved protection state is 1. A scheduled executor runs the
 * checks, and failures are reported to Flurry.
 */
package com.torteria.blokker.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torteria.blokker.helpers.ReportingScheduledExecutor;
import com.torteria.blokker.helpers.ServiceUtils;
import com.flurry.android.FlurryAgent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class DiagnosticService extends Service {

    // 1 - running, 2 - stopped
    private int state = 2;
    /**
     * The handle of the repeating check; startChecking assigns it and stopChecking cancels it.
     */
    private Future<?> scheduledTask;
    private ScheduledExecutorService executor;

    private int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
    }

    @Override
    public void onCreate() {
        Log.d("DiagnosticService", "Service is creating");

        // Worker threads get normal priority and report any uncaught throwable to Flurry in a
        // short-lived session.
        BasicThreadFactory.Builder factoryBuilder = new BasicThreadFactory.Builder();
        factoryBuilder.priority(Thread.NORM_PRIORITY);
        factoryBuilder.uncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    FlurryAgent.onStartSession(DiagnosticService.this);
                    FlurryAgent.onError("DiagnosticUncaughtExceptionError",
                            ex.getMessage(), ex);
                    FlurryAgent.onEndSession(DiagnosticService.this);
                } catch (Throwable ignored) {
                }
            }
        });
        BasicThreadFactory factory = factoryBuilder.build();
        // A single thread, so with the fixed-delay schedule each check runs only after the
        // previous one ends.
        executor =
                new ReportingScheduledExecutor(DiagnosticService.this, 1, factory);
    }

    @Override
    public void onDestroy() {
        Log.d("DiagnosticService", "Service is destroying");
        // Cancels the repeating check before the executor shuts down.
        stopChecking();
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startChecking() {
        // The state guard makes a repeated start action a no-op instead of stacking a second
        // schedule.
        if (getState() != 1) {
            setState(1);
            ProtectionCheckTask checkTask = new ProtectionCheckTask();
            // The first check runs at once, then again 3000 ms after each one finishes.
            scheduledTask = executor.scheduleWithFixedDelay(checkTask,
                    0L,
                    3000L,
                    TimeUnit.MILLISECONDS);
            Log.d("DiagnosticService", "Service is started");
        }
    }

    private void stopChecking() {
        // State 1 is set only alongside assigning scheduledTask, so the future exists whenever
        // this branch runs.
        if (getState() != 2) {
            setState(2);
            // Passing true interrupts a check that is in progress.
            scheduledTask.cancel(true);
            try {
                if (scheduledTask.isDone()) {
                    scheduledTask.get();
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            } catch (Throwable ignored) {
                // Cancelled task throws on get()
            }
            Log.d("DiagnosticService", "Service is stopped");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An empty action matches neither command, so the service simply stays alive without
        // checking.
        String action = "";
        if (intent == null) {
            // Saved state 1 means protection is on; only then does a null intent restart the
            // checks.
            int protectionState = AppProtectionService.getSavedState(this);
            if (protectionState == 1) {
                action = "com.torteria.blokker.service.DiagnosticService.start_diagnostic_service";
            }
        } else {
            action = intent.getAction();
        }

        if ("com.torteria.blokker.service.DiagnosticService.start_diagnostic_service"
                .equalsIgnoreCase(action)) {
            startChecking();
        } else if ("com.torteria.blokker.service.DiagnosticService.stop_diagnostic_service"
                .equalsIgnoreCase(action)) {
            stopChecking();
        }
        // START_STICKY makes the system restart the service after its process is killed and call
        // this again with a null intent, which the branch above handles.
        return Service.START_STICKY;
    }

    private class ProtectionCheckTask implements Runnable {

        /**
         * A flag per task, so only the first failure of a schedule is reported and a persistent
         * fault does not send a report every 3 seconds.
         */
        private boolean errorReported = false;

        @Override
        public void run() {
            try {
                boolean isRunning = ServiceUtils.isServiceRunning(
                        DiagnosticService.this, AppProtectionService.class);
                int protectionState = AppProtectionService.getSavedState(
                        DiagnosticService.this);
                boolean shouldBeRunning =
                        (protectionState == 1);
                if (shouldBeRunning && !isRunning) {
                    Log.d("DiagnosticService", "Starting service");
                    // Start the protection service via the starter service
                    Intent starterIntent = new Intent(
                            DiagnosticService.this, StarterService.class);
                    // startService only queues the intent, so this check returns at once while
                    // StarterService does the binding and waiting.
                    startService(starterIntent);
                }
            } catch(Throwable t) {
                if (!errorReported) {
                    errorReported = true;
                    try {
                        FlurryAgent.onStartSession(DiagnosticService.this);
                        FlurryAgent.onError("DiagnosticServiceError",
                                t.getMessage(), t);
                        FlurryAgent.onEndSession(DiagnosticService.this);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
