/*
 * Checks the rotating banner on the PIN screens and the rate prompt that MainActivity shows on its
 * tenth start, each on Host.generalModeApp's state. Banner tests advance the main looper's clock
 * with Host.pause and look inside the banner frame. No close image means the first banner is still
 * showing; a close image shows rotation has happened. Rate tests seed the counter
 * "rateDialogNumberOfAccess" in the shared preferences file named after the package, launch
 * MainActivity, and count shown dialogs through ShadowDialog to tell whether another prompt
 * appeared.
 */
package com.torteria.blokker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.torteria.blokker.service.AppProtectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The banners of the PIN screens and the rate prompt of the list. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    private AppPreferences preferences;
    private AppProtectionService service;

    @After
    public void close() {
        Host.close();
    }

    @Before
    public void setUpApp() {
        service = Host.generalModeApp();
        preferences = new AppPreferences(Host.app());
    }

    private static FrameLayout banner(Activity activity) {
        // The same frame id is used on both the entrance and deactivation screens.
        return (FrameLayout) activity.findViewById(R.id.frame_layout_deactivation_activity_banner);
    }

    @Test
    public void bannerRotatesAndItsClickOpensTheTargetAndLetsTheBrowserThrough() {
        // A fake browser is installed with a browsable http VIEW filter, so a web link resolves to
        // it.
        Host.install("com.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.browser", "com.example.browser.Main"), web);
        EntranceActivity entrance = Host.launch(EntranceActivity.class);
        assertNull(banner(entrance).findViewById(R.id.image_view_fragment_banner_close));

        // 1100 ms passes the first rotation point, which the two assertions around it bracket
        // between launch and 1.1 s.
        Host.pause(1100);
        assertNotNull(banner(entrance).findViewById(R.id.image_view_fragment_banner_close));
        Host.tap(banner(entrance).getChildAt(0));
        // The browser that resolves the banner link is recorded with the service as the pending
        // package. This lets it through the lock.
        assertEquals("com.example.browser", service.getPendingPackage());
        Intent open = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(entrance.getString(R.string.banner_1_target), open.getDataString());

        Host.tap(banner(entrance).findViewById(R.id.image_view_fragment_banner_close));
        assertFalse(preferences.isAdFree());
        // 10 s after closing, the close image is gone again.
        Host.pause(10000);
        assertNull(banner(entrance).findViewById(R.id.image_view_fragment_banner_close));
    }

    @Test
    public void adFreeUserSeesNoRotation() {
        preferences.setAdFree(true);
        DeactivationActivity deactivation = Host.launch(DeactivationActivity.class);
        Host.pause(11000);
        // 11 s pass, yet the frame still holds a single child with no close image, so no rotation
        // happened.
        assertEquals(1, banner(deactivation).getChildCount());
        assertNull(banner(deactivation).findViewById(R.id.image_view_fragment_banner_close));
    }

    @Test
    public void aPauseWithinASecondOfResumeKeepsTheBannerStill() {
        ActivityController<DeactivationActivity> deactivation = Host.launch(DeactivationActivity.class, null);
        // Pausing right after resume, within the first second, stops the rotation from starting
        // even after 5 s.
        deactivation.pause();
        Host.pause(5000);
        assertNull(banner(deactivation.get()).findViewById(R.id.image_view_fragment_banner_close));
    }

    private static android.content.SharedPreferences rateState() {
        return Host.app().getSharedPreferences(Host.app().getPackageName(), Activity.MODE_PRIVATE);
    }

    private static MainActivity start() {
        return Host.launch(MainActivity.class);
    }

    /** Nine starts of the list have been counted; this is the tenth. */
    private static MainActivity tenthStart() {
        // commit writes synchronously, so the launch reads 9 and counts this start as the tenth.
        rateState().edit().putInt("rateDialogNumberOfAccess", 9).commit();
        return start();
    }

    private static int shownDialogs() {
        // A running count of every dialog shown so far; tests compare it before and after a start.
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void lowRatingAsksForFeedbackMail() {
        MainActivity main = tenthStart();
        ((RatingBar) Host.dialog().findViewById(R.id.dialog_rate_bar)).setRating(3);
        Host.press(android.R.id.button1);
        assertEquals(main.getString(R.string.rate_support_dialog_text), Host.message());
        Host.press(android.R.id.button1);
        // The started intent is a chooser, and the mail intent sits in its EXTRA_INTENT.
        Intent mail = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.rate_support_dialog_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void highRatingOpensTheStoreNotNowPostponesAndNeverEndsThePrompt() {
        tenthStart();
        ((RatingBar) Host.dialog().findViewById(R.id.dialog_rate_bar)).setRating(4);
        Host.press(android.R.id.button1);
        // A rating of 4 opens the store page for this package. After that, a tenth start shows no
        // new dialog.
        assertTrue(Host.nextStarted().getDataString().endsWith("details?id=com.torteria.blokker"));
        int shown = shownDialogs();
        tenthStart();
        assertEquals(shown, shownDialogs());

        // Wipes the rated state so the postpone path starts fresh.
        rateState().edit().clear().commit();
        tenthStart();
        Host.press(android.R.id.button2);
        // "Not now" (button2) resets the counter to -20, so the next start shows nothing.
        assertEquals(-20, rateState().getInt("rateDialogNumberOfAccess", 0));
        shown = shownDialogs();
        start();
        assertEquals(shown, shownDialogs());

        tenthStart();
        // The neutral button (button3) ends the prompt: even a tenth start shows no further
        // dialog.
        Host.press(android.R.id.button3);
        shown = shownDialogs();
        tenthStart();
        assertEquals(shown, shownDialogs());
    }
}
