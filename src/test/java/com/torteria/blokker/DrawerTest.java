/*
 * Drives the main screen's navigation drawer row by row under Robolectric. Each test starts from
 * Host.generalModeApp: PIN 1234, secret question "Pet?" answered "Rex", operating mode 2, a home
 * app installed and both services bound, with MainActivity launched through Host. Taps go through
 * Host.tap. Screens the app starts are opened with Host.open, and their results are handed back
 * with Host.finish. Dialogs are answered with Host.press on the latest one. Assertions read the
 * stored AppPreferences, the drawer's texts and icons, and the activity or service starts the app
 * recorded. Host.close after each test ends what was started, so queued main-looper work does not
 * run into the next test.
 */
package com.torteria.blokker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteria.blokker.admin.BlokkerDeviceAdminReceiver;
import com.torteria.blokker.service.AppProtectionService;
import com.torteria.blokker.service.NotificationProtectionService;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's rows. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * A second reader of the same stored settings, used to check what the screens wrote.
     */
    private AppPreferences preferences;
    /**
     * Kept so a test can fetch the activity again after it may have been rebuilt, as the language
     * test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The protection service bound by Host.generalModeApp; the notification test sends it START
     * directly.
     */
    private AppProtectionService service;

    @After
    public void close() {
        // Closes every activity and service started through Host and drains the looper.
        Host.close();
    }

    @Before
    public void openList() {
        // Must run before the launch, so MainActivity starts with the set-up preferences and any
        // bindService call finds the registered binders.
        service = Host.generalModeApp();
        preferences = new AppPreferences(Host.app());
        controller = Host.launch(MainActivity.class, null);
        main = controller.get();
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Returns the resource id the ImageView's drawable was inflated from, so it can be
        // compared with R.drawable values; this works only for drawables loaded from a resource.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void operatingModeIsStoredAndProtectionFollowsIt() throws Exception {
        assertEquals(main.getString(R.string.operating_mode_general), text(R.id.text_view_navigation_drawer_operating_mode));
        Host.tap(main, R.id.relative_layout_navigation_drawer_operating_mode);
        OperatingModeActivity mode = Host.open(OperatingModeActivity.class);
        Host.tap(mode, R.id.linear_layout_operation_mode_activity_hidden);
        Host.tap(mode, R.id.button_operation_mode_activity_ok);
        // Host.finish asserts the mode screen is finishing after OK and delivers its result to
        // main, which is expected to refresh the drawer text.
        Host.finish(mode, main);
        assertEquals(1, preferences.getOperatingMode());
        assertEquals(main.getString(R.string.operating_mode_hidden), text(R.id.text_view_navigation_drawer_operating_mode));
        // awaitService consumes the queued service starts as it searches. It polls up to 150
        // times, draining the looper and sleeping 20 ms when the queue is empty, so it waits about
        // 3 s at most.
        assertNotNull(Host.awaitService(AppProtectionService.class, Host.STOP));
        // Switching to hidden must queue nothing beyond the STOP.
        assertEquals(null, shadowOf(Host.app()).getNextStartedService());

        Host.tap(main, R.id.relative_layout_navigation_drawer_operating_mode);
        mode = Host.open(OperatingModeActivity.class);
        Host.tap(mode, R.id.linear_layout_operation_mode_activity_general);
        Host.tap(mode, R.id.button_operation_mode_activity_ok);
        Host.finish(mode, main);
        assertEquals(2, preferences.getOperatingMode());
        // Order matters: STOP is looked for first. A START queued ahead of it would be consumed
        // while searching and then not be found below.
        assertNotNull(Host.awaitService(AppProtectionService.class, Host.STOP));
        assertNotNull(Host.awaitService(AppProtectionService.class, Host.START));
    }

    @Test
    public void changingThePinChecksTheOldOneThenAsksTheNewOneTwice() {
        Host.tap(main, R.id.linear_layout_navigation_drawer_password);
        PasswordActivity password = Host.open(PasswordActivity.class);
        // Host.pin taps the pad button tagged with each digit, with a 200 ms pause before each
        // tap.
        Host.pin(password, "9999");
        assertEquals(main.getString(R.string.check_current_password_error), Host.message());
        // button1 is the positive button and dismisses the error.
        Host.press(android.R.id.button1);
        Host.pin(password, "1234");
        assertEquals(main.getString(R.string.insert_new_password),
                ((TextView) password.findViewById(R.id.text_view_password_activity_title)).getText().toString());
        // The same new PIN is typed twice; the second entry confirms the first.
        Host.pin(password, "4444");
        Host.pin(password, "4444");
        Host.press(android.R.id.button1);
        Host.finish(password, main);
        assertEquals("4444", preferences.getPassword());
        // Host.open asserts that the next screen started is EnterSecretActivity, so a PIN change
        // is followed by the secret-answer setup.
        Host.open(EnterSecretActivity.class);
    }

    @Test
    public void forgottenPinNeedsTheSecretAnswer() {
        Host.tap(main, R.id.linear_layout_navigation_drawer_clear);
        CheckSecretActivity check = Host.open(CheckSecretActivity.class);
        assertEquals("Pet?", ((TextView) check.findViewById(R.id.text_view_check_secret_activity_question)).getText().toString());
        EditText answer = (EditText) check.findViewById(R.id.edit_text_check_secret_activity_answer);
        Host.tap(check, R.id.button_check_secret_activity_ok);
        assertEquals(main.getString(R.string.answer_not_empty), Host.message());
        Host.press(android.R.id.button1);
        answer.setText("rex");
        Host.tap(check, R.id.button_check_secret_activity_ok);
        assertEquals(main.getString(R.string.answer_check_not_passed), Host.message());
        Host.press(android.R.id.button1);
        answer.setText(" Rex ");
        Host.tap(check, R.id.button_check_secret_activity_ok);
        Host.press(android.R.id.button1);
        Host.finish(check, main);
        // A passed check opens the PIN screen straight at the new-PIN step, without asking for the
        // current PIN.
        PasswordActivity password = Host.open(PasswordActivity.class);
        assertEquals(main.getString(R.string.insert_new_password),
                ((TextView) password.findViewById(R.id.text_view_password_activity_title)).getText().toString());
    }

    @Test
    public void thirdWrongAnswerWithAGoogleAccountOffersTheAccount() {
        // The account is of type com.google, and its authenticator is registered with the shadow
        // AccountManager before the account is added.
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(Host.app())).addAuthenticator("com.google");
        shadowOf(AccountManager.get(Host.app())).addAccount(account);
        Host.tap(main, R.id.linear_layout_navigation_drawer_clear);
        CheckSecretActivity check = Host.open(CheckSecretActivity.class);
        ((EditText) check.findViewById(R.id.edit_text_check_secret_activity_answer)).setText("Max");
        // Two passes give two wrong answers of "Max", each dismissed. The tap below is the third
        // wrong answer.
        for (int miss = 0; miss < 2; miss++) {
            Host.tap(check, R.id.button_check_secret_activity_ok);
            Host.press(android.R.id.button1);
        }
        Host.tap(check, R.id.button_check_secret_activity_ok);
        assertEquals(main.getString(R.string.enter_secret_answer_google_account), Host.message());
        Host.press(android.R.id.button1);
        // Pressing OK on the account message finishes the check screen.
        assertTrue(check.isFinishing());
    }

    @Test
    public void languageIsStoredSetAndShownAfterTheScreenIsRebuilt() {
        Locale before = Locale.getDefault();
        try {
            Host.tap(main, R.id.relative_layout_navigation_drawer_language);
            android.app.AlertDialog dialog = (android.app.AlertDialog) Host.dialog();
            // Item 1 of the language list is German, stored as "de".
            shadowOf(dialog).clickOnItem(1);
            Host.press(android.R.id.button1);
            assertEquals("de", preferences.getLanguage());
            // The default Locale is global to the test JVM, hence the restore in finally.
            assertEquals("de", Locale.getDefault().getLanguage());
            // Fetched again because the screen is rebuilt after the change. The old reference
            // would read the stale view.
            main = controller.get();
            assertEquals("Deutsch", text(R.id.text_view_navigation_drawer_language));
        } finally {
            // Restores the default so later tests do not run under German.
            Locale.setDefault(before);
        }
    }

    @Test
    public void preventUninstallAsksForDeviceAdminAndFollowsIt() {
        ComponentName admin = new ComponentName(main, BlokkerDeviceAdminReceiver.class);
        assertEquals(R.drawable.icon_lock_off, icon(R.id.image_view_fragment_navigation_drawer_prevent_uninstall_toggle));
        Host.tap(main, R.id.relative_layout_navigation_drawer_prevent_uninstall);
        Intent request = Host.nextStarted();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The request names this app's receiver as the admin to enable.
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The system: the user grants it, the receiver hears so.
        DevicePolicyManager policy = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(admin);
        // The broadcast is sent explicitly to the receiver component, and idle delivers it.
        main.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        Host.idle();
        assertTrue(preferences.isPreventUninstall());
        assertEquals(R.drawable.icon_lock_on, icon(R.id.image_view_fragment_navigation_drawer_prevent_uninstall_toggle));

        Host.tap(main, R.id.relative_layout_navigation_drawer_prevent_uninstall);
        // The second tap removes the admin itself. The test then sends the DISABLED broadcast the
        // system would send.
        assertFalse(policy.isAdminActive(admin));
        main.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        Host.idle();
        assertFalse(preferences.isPreventUninstall());
        assertEquals(R.drawable.icon_lock_off, icon(R.id.image_view_fragment_navigation_drawer_prevent_uninstall_toggle));
    }

    @Test
    public void notificationProtectionOpensTheSettingsAndClearsWhileProtectionRuns() {
        // The airplane-mode row is hidden in this setup.
        assertEquals(View.GONE, main.findViewById(R.id.relative_layout_navigation_drawer_airplane_mode).getVisibility());
        Host.tap(main, R.id.relative_layout_navigation_drawer_notification_protection);
        // The tap opens the system notification-listener settings by its action string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Host.nextStarted().getAction());

        NotificationProtectionService listener = Robolectric.setupService(NotificationProtectionService.class);
        shadowOf(listener).addActiveNotification("com.example.mail", 1, new android.app.Notification());
        StatusBarNotification posted = listener.getActiveNotifications()[0];
        // The service has not received START yet, so a posted notification stays.
        listener.onNotificationPosted(posted);
        assertEquals(1, listener.getActiveNotifications().length);

        // Host.command calls onStartCommand with the action directly and drains the looper.
        Host.command(service, Host.START);
        listener.onNotificationPosted(posted);
        // After START, posting the same notification removes it from the active list.
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void adFreeStaysUnpaidUntilBillingReportsThePurchase() throws Exception {
        View adFree = main.findViewById(R.id.linear_layout_navigation_drawer_ad_free);
        assertEquals(View.VISIBLE, adFree.getVisibility());
        // Tapping alone buys nothing, so the flag stays false and the row stays shown.
        Host.tap(adFree);
        assertFalse(preferences.isAdFree());
        assertEquals(View.VISIBLE, adFree.getVisibility());

        // Billing reports the purchase to the drawer's billing helper.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Reads the fragment's private billingHelper field by name. A renamed field makes
        // getDeclaredField throw NoSuchFieldException, which the test passes on.
        java.lang.reflect.Field helper = NavigationDrawerFragment.class.getDeclaredField("billingHelper");
        helper.setAccessible(true);
        ((com.torteria.blokker.helpers.BillingHelper) helper.get(drawer))
                .onProductPurchased("com.torteria.blokker.ad_free", null);
        // Runs any UI update the purchase posted before the checks.
        Host.idle();
        assertTrue(preferences.isAdFree());
        assertEquals(View.GONE, adFree.getVisibility());
    }

    @Test
    public void shareOffersTheUrlAndAboutShowsTheVersion() {
        Host.tap(main, R.id.linear_layout_navigation_drawer_share);
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.share_url), share.getStringExtra(Intent.EXTRA_TEXT));

        Host.tap(main, R.id.linear_layout_navigation_drawer_about);
        AboutActivity about = Host.open(AboutActivity.class);
        // The expected version text is a literal, so it must change with the app's version name.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_view_about_activity_version)).getText().toString());
    }
}
