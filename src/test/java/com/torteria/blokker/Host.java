package com.torteria.blokker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.torteria.blokker.service.AppEntriesService;
import com.torteria.blokker.service.AppProtectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The host's part in the tests: opening the screen the app asked for, handing a finished screen's
 * result back, and a user's taps.
 */
final class Host {

    static final String START = "com.torteria.blokker.service.AppProtectionService.start_lock_service";
    static final String STOP = "com.torteria.blokker.service.AppProtectionService.stop_lock_service";

    /** What a test started, to be ended after it, so no work of it runs into the next test. */
    private static final java.util.List<ActivityController<?>> activities = new java.util.ArrayList<ActivityController<?>>();
    private static final java.util.List<Service> services = new java.util.ArrayList<Service>();
    private static int installs;

    private Host() {
    }

    /** Ends every screen and service the test started. */
    static void close() {
        for (ActivityController<?> controller : activities) {
            controller.close();
        }
        for (Service service : services) {
            service.onDestroy();
        }
        activities.clear();
        services.clear();
        idle();
    }

    /** Starts a screen as the system would, and keeps it for close(). */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller;
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null).get();
    }

    /**
     * Each test starts the app as a new process would: Robolectric keeps the static state of the
     * app's classes between tests, so what the app holds statically is dropped here.
     */
    static void newProcess() {
        com.torteria.blokker.helpers.ActivityGuard.onAppClosed(app());
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A finished setup: PIN 1234, a secret question with the answer "Rex", and the mode. */
    static void setUp(int mode) {
        AppPreferences preferences = new AppPreferences(app());
        preferences.setPassword("1234");
        preferences.setSecretQuestion("Pet?");
        preferences.setSecretAnswer("Rex");
        preferences.setOperatingMode(mode);
    }

    /**
     * A new process of an app that was set up in general mode and has shown its first-launch
     * message, on a device with a home app, whose services the system binds. Returns the
     * protection service.
     */
    static AppProtectionService generalModeApp() {
        newProcess();
        setUp(2);
        new AppPreferences(app()).setFirstGeneralModeLaunch(false);
        installHome();
        bind(AppEntriesService.class);
        return bind(AppProtectionService.class);
    }

    /** Installs an app whose main activity has the given categories (LAUNCHER, HOME). */
    static void install(String packageName, String label, String... categories) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.firstInstallTime = ++installs;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        packageManager.addIntentFilterForActivity(main, filter);
    }

    static void installHome() {
        install("com.example.home", "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
    }

    /** The system's usage stats: the package was used last, at the given time. */
    static void foreground(String packageName, long time) {
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = shadowOf(usage);
        shadow.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                .setLastTimeUsed(time).build());
    }

    /** Creates the service and lets bindService hand out its binder, as the system would. */
    static <T extends Service> T bind(Class<T> type) {
        T service = Robolectric.setupService(type);
        services.add(service);
        Intent intent = new Intent(app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /** Delivers the start requests the app sent to this service, as the system would. */
    static void deliver(Service service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    /** Sends the service a start request with this action, as the app does. */
    static void command(Service service, String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        idle();
    }

    /**
     * Waits, running the main thread's work meanwhile, until the app starts this service with this
     * action (null: none).
     */
    static Intent awaitService(Class<? extends Service> type, String action) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())
                    && String.valueOf(action).equals(String.valueOf(intent.getAction()))) {
                return intent;
            }
            if (intent == null) {
                Thread.sleep(20);
            }
        }
        return null;
    }

    /** Waits for the protection service's own thread to start a screen. */
    static Intent awaitStarted() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(20);
            intent = nextStarted();
        }
        return intent;
    }

    /** Runs the main thread's work while the app's own threads work, until the condition holds. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, as between two taps of a person. */
    static void pause(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the next screen the app started, which must be of the given type. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent).get();
    }

    /** Hands the result of a finished screen to the screen that started it. */
    static void finish(Activity child, Activity parent) {
        assertEquals(true, child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    static void tap(View view) {
        pause(200);
        view.performClick();
        idle();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Types the digits on a PIN pad; each digit button carries its digit as its tag. */
    static void pin(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            tap(activity.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)));
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog: button1 positive, button2 negative, button3 neutral. */
    static void press(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        idle();
    }
}
