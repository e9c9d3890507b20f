/*
 * Drives the app's protection features through Robolectric: entering the list by PIN in general
 * and hidden mode, recovering a forgotten PIN through the secret answer, the on/off switch, the
 * guard screen over a locked app, stopping and its notification, the watchdog restart, and the
 * prompt after a package update. Each test starts from a fresh process with a home app, one
 * launcher app and a bound protection service. Tests read their results from saved state, from the
 * next started intent, from dialog messages and from stored preferences. Saved state 1 means
 * protection is on and 2 means off, as the start and stop tests show.
 */
package com.torteria.blokker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torteria.blokker.service.AppEntriesService;
import com.torteria.blokker.service.AppProtectionService;
import com.torteria.blokker.service.DiagnosticService;
import com.torteria.blokker.service.StarterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Entering the app, the switch, the guard, the watchdog, the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

    private AppProtectionService service;

    /**
     * Runs before every test, so each one gets a new process, a home app to be sent to, the
     * "com.example.mail" launcher entry that the locked-app tests name, and a service instance the
     * tests can command directly.
     */
    @Before
    public void bindProtection() {
        Host.newProcess();
        Host.installHome();
        Host.install("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        service = Host.bind(AppProtectionService.class);
    }

    /**
     * Runs after every test, including failing ones, so one test's host does not carry into the
     * next.
     */
    @After
    public void close() {
        Host.close();
    }

    private StartActivity start() {
        return Host.launch(StartActivity.class);
    }

    @Test
    public void generalModeOpensTheListWithTheRightPinOnly() {
        // Mode 2 is general mode, and "1234" is the PIN these tests treat as right.
        Host.setUp(2);
        StartActivity start = start();
        EntranceActivity entrance = Host.open(EntranceActivity.class);
        // A wrong PIN shows the check_current_password_error dialog, which must be dismissed with
        // the positive button before the next entry is taken.
        Host.pin(entrance, "1111");
        assertEquals(entrance.getString(R.string.check_current_password_error), Host.message());
        Host.press(android.R.id.button1);
        Host.pin(entrance, "1234");
        // Returning the entrance result to StartActivity makes it start MainActivity, and that
        // started intent is what the assertion reads.
        Host.finish(entrance, start);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void threeMissesLeadThroughTheSecretAnswerToANewPinAndSecret() {
        Host.setUp(2);
        StartActivity start = start();
        EntranceActivity entrance = Host.open(EntranceActivity.class);
        Host.pin(entrance, "1111");
        Host.press(android.R.id.button1);
        Host.pin(entrance, "2222");
        Host.press(android.R.id.button1);
        // The third miss in a row shows the secret-answer prompt instead of the plain error, so
        // the count of misses decides where the flow goes next.
        Host.pin(entrance, "3333");
        assertEquals(entrance.getString(R.string.enter_secret_answer), Host.message());
        Host.press(android.R.id.button1);
        Host.finish(entrance, start);

        CheckSecretActivity check = Host.open(CheckSecretActivity.class);
        ((EditText) check.findViewById(R.id.edit_text_check_secret_activity_answer)).setText("Rex");
        // With the right answer, the confirmation dialog leads on to choosing a new PIN rather
        // than back to the entrance.
        Host.tap(check, R.id.button_check_secret_activity_ok);
        Host.press(android.R.id.button1);
        Host.finish(check, start);

        PasswordActivity password = Host.open(PasswordActivity.class);
        Host.pin(password, "5678");
        // The PIN is typed twice, and only a matching pair is accepted.
        Host.pin(password, "5678");
        Host.press(android.R.id.button1);
        Host.finish(password, start);
        assertEquals("5678", new AppPreferences(start).getPassword());
        // The flow goes on to EnterSecretActivity, so a new question and answer follow the new
        // PIN.
        Host.open(EnterSecretActivity.class);
    }

    @Test
    public void hiddenModePinTurnsProtectionOnThenOffAndCloses() {
        Host.setUp(1);
        StartActivity start = start();
        // In hidden mode StartActivity leads to the activation screen instead of the entrance
        // screen.
        ActivationActivity activation = Host.open(ActivationActivity.class);
        Host.pin(activation, "1234");
        // The saved state is read only after the service has taken the command the PIN sent.
        Host.deliver(service);
        assertEquals(1, AppProtectionService.getSavedState(start));
        Host.finish(activation, start);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        StartActivity again = start();
        // With protection now on, a second launch offers deactivation, and turning it off finishes
        // StartActivity instead of opening the list.
        DeactivationActivity deactivation = Host.open(DeactivationActivity.class);
        Host.pin(deactivation, "1234");
        Host.deliver(service);
        assertEquals(2, AppProtectionService.getSavedState(start));
        Host.finish(deactivation, again);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aTapRepeatedAtOnceCountsOnce() {
        Host.setUp(1);
        // Protection is started first so the deactivation screen has something to turn off.
        Host.command(service, Host.START);
        DeactivationActivity deactivation = Host.launch(DeactivationActivity.class);
        Host.pin(deactivation, "1");
        // This second click on "1" right after the first must be dropped; if it counted, the typed
        // PIN would be "11234" and the saved state would stay 1.
        deactivation.getWindow().getDecorView().findViewWithTag("1").performClick();
        Host.pin(deactivation, "234");
        Host.deliver(service);
        assertEquals(2, AppProtectionService.getSavedState(service));
    }

    @Test
    public void switcherStartsAndStopsProtectionInGeneralMode() {
        Host.setUp(2);
        // Marking the first general-mode launch as done lets MainActivity open straight to the
        // switcher.
        new AppPreferences(Host.app()).setFirstGeneralModeLaunch(false);
        Host.bind(AppEntriesService.class);
        MainActivity main = Host.launch(MainActivity.class);
        TextView label = (TextView) main.findViewById(R.id.text_view_switcher);
        // The label names the action on offer, so it reads "on" while protection is off (state 2)
        // and "off" while it is on (state 1).
        assertEquals(main.getString(R.string.on), label.getText().toString());

        // The click is sent to the label's parent layout, not to the label itself.
        Host.tap((View) label.getParent());
        Host.deliver(service);
        assertEquals(1, AppProtectionService.getSavedState(main));
        assertEquals(main.getString(R.string.off), label.getText().toString());

        Host.tap((View) label.getParent());
        Host.deliver(service);
        assertEquals(2, AppProtectionService.getSavedState(main));
        assertEquals(main.getString(R.string.on), label.getText().toString());
    }

    @Test
    public void switcherInHiddenModeClosesTheListForThePinScreen() {
        Host.setUp(1);
        Host.command(service, Host.START);
        Host.bind(AppEntriesService.class);
        ActivityController<StartActivity> controller = Host.launch(StartActivity.class, null);
        // Takes the MainActivity start that StartActivity issued, so later starts are read from an
        // empty queue.
        Host.nextStarted();
        controller.pause();
        MainActivity main = Host.launch(MainActivity.class);
        Host.tap((View) main.findViewById(R.id.text_view_switcher).getParent());
        // In hidden mode the switcher does not toggle anything; it finishes the list with result
        // code 701, and StartActivity, once resumed, opens the deactivation PIN screen.
        assertEquals(701, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());

        controller.resume();
        Host.idle();
        Host.open(DeactivationActivity.class);
    }

    @Test
    public void guardCoversALockedAppAndLetsItThroughOnceAfterTheRightPin() throws Exception {
        Host.setUp(2);
        new AppPreferences(Host.app()).addLockedApp("com.example.mail");
        // One base time keeps the later foreground events ordered by fixed offsets of 1000 and
        // 2000 ms.
        long now = System.currentTimeMillis();
        Host.foreground("com.example.mail", now);
        Host.command(service, Host.START);
        // In general mode the service runs in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // With the locked package in front, the service starts GuardActivity and names that
        // package in the "packageName" extra.
        Intent guardIntent = Host.awaitStarted();
        assertEquals(GuardActivity.class.getName(), guardIntent.getComponent().getClassName());
        assertEquals("com.example.mail", guardIntent.getStringExtra("packageName"));
        GuardActivity guard = Host.launch(GuardActivity.class, guardIntent).get();
        Host.pin(guard, "1111");
        assertEquals(guard.getString(R.string.check_current_password_error), Host.message());
        Host.press(android.R.id.button1);
        Host.pin(guard, "1234");
        assertTrue(guard.isFinishing());

        // The next cycle takes the unlocked package; from then on it passes while in front.
        Thread.sleep(700);
        // Empties the queue so the null check below sees only starts made after the unlock.
        while (Host.nextStarted() != null) {
            // screens started before the PIN was entered
        }
        Thread.sleep(1200);
        assertNull(Host.nextStarted());

        // Once it has left the front, it is guarded again.
        Host.foreground("com.example.other", now + 1000);
        Thread.sleep(700);
        Host.foreground("com.example.mail", now + 2000);
        assertEquals(GuardActivity.class.getName(), Host.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void guardOpenedAgainForAnotherAppLetsThatAppThrough() {
        Host.setUp(2);
        ActivityController<GuardActivity> guard = Host.launch(GuardActivity.class,
                new Intent().putExtra("packageName", "com.example.mail"));
        // The guard is reused for a second package, and the right PIN must apply to the latest
        // one.
        guard.newIntent(new Intent().putExtra("packageName", "com.example.camera"));
        Host.pin(guard.get(), "1234");
        // The pending package is the one from the newest intent, not the one the guard was opened
        // for.
        assertEquals("com.example.camera", service.getPendingPackage());
    }

    @Test
    public void stopEndsProtectionAndItsNotification() throws Exception {
        Host.setUp(2);
        Host.command(service, Host.START);
        assertEquals(1, AppProtectionService.getSavedState(service));
        // Starting protection also starts DiagnosticService with its start action, and stopping
        // sends its stop action.
        assertNotNull(Host.awaitService(DiagnosticService.class,
                "com.torteria.blokker.service.DiagnosticService.start_diagnostic_service"));
        Host.command(service, Host.STOP);
        assertEquals(2, AppProtectionService.getSavedState(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(Host.awaitService(DiagnosticService.class,
                "com.torteria.blokker.service.DiagnosticService.stop_diagnostic_service"));
    }

    @Test
    public void hiddenModeSendsALockedAppToTheHomeScreen() throws Exception {
        Host.setUp(1);
        new AppPreferences(Host.app()).addLockedApp("com.example.mail");
        Host.foreground("com.example.mail", System.currentTimeMillis());
        Host.command(service, Host.START);
        Intent home = Host.awaitStarted();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Hidden mode answers a locked app with a home-screen intent instead of the guard, and it
        // posts no foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void watchdogStartsProtectionAgainAfterTheServiceDied() throws Exception {
        Host.setUp(2);
        Host.command(service, Host.START);
        // Destroying the service directly leaves the saved state at 1, as though the service had
        // died while protection was on.
        service.onDestroy();
        DiagnosticService diagnostic = Robolectric.buildService(DiagnosticService.class,
                new Intent("com.torteria.blokker.service.DiagnosticService.start_diagnostic_service"))
                .create().startCommand(0, 1).get();
        // DiagnosticService, started with its start action, finds protection not running and
        // starts StarterService.
        Intent starter = Host.awaitService(StarterService.class, null);
        assertNotNull(starter);
        // The host runs the starter's work on the test's thread, so the binding connects at once.
        shadowOf(Host.app()).setBindServiceCallsOnServiceConnectedDirectly(true);
        Robolectric.buildIntentService(StarterService.class, starter).create().startCommand(0, 1);
        // StarterService brings protection back by starting AppProtectionService with the start
        // action.
        assertNotNull(Host.awaitService(AppProtectionService.class, Host.START));
        diagnostic.onDestroy();
    }

    @Test
    public void updateAsksAndRestartsProtectionThatWasOn() throws Exception {
        Host.setUp(2);
        Host.command(service, Host.START);
        service.onDestroy();
        // The package-replaced broadcast, sent while the saved state is still on, is what brings
        // up UpgradeActivity.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.idle();
        UpgradeActivity upgrade = Host.open(UpgradeActivity.class);
        // Confirming the upgrade prompt finishes it and starts protection again.
        Host.press(android.R.id.button1);
        assertTrue(upgrade.isFinishing());
        assertNotNull(Host.awaitService(AppProtectionService.class, Host.START));
    }
}
