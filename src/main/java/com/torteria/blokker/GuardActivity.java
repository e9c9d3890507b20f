/*
 * Shows a four-digit keypad that guards another app, and lets that app through only when the
 * digits entered match the password stored in AppPreferences. Each digit tap lights one indicator
 * and adds the digit to enteredPassword. The fourth digit triggers the comparison: on a match, the
 * package from the "packageName" extra is reported to AppProtectionService as unlocked, result 901
 * is set and the activity finishes; on a mismatch the entry resets and an error dialog appears.
 * The service is bound in onStart and released in onStop. The banner rotator follows the
 * lifecycle: started on create or new intent, shown on resume, stopped on pause and released on
 * destroy.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.helpers.StatusBarUtils;
import com.torteria.blokker.service.AppEntriesLoader;
import com.torteria.blokker.service.AppProtectionService;
import com.torteria.blokker.service.ProtectionServiceClient;
import com.torteria.blokker.ui.BannerAd;
import com.torteria.blokker.ui.BannerClickListener;
import com.torteria.blokker.ui.BannerRotator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GuardActivity extends BaseActivity {

    private ProtectionServiceClient serviceClient;
    private ServiceConnection connection;
    /**
     * Backspace wipes the whole entry rather than one digit.
     */
    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no digits entered there is nothing to clear, so the tap is ignored.
            if (enteredCount > 0)
                clearEntry();
        }
    };
    private View.OnClickListener digitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // When the interaction check returns false, the tap is dropped before any state
                // changes.
                if (!ActivityGuard.checkInteraction(GuardActivity.this))
                    return;

                Object tag = v.getTag();
                if (tag != null) {
                    String str = tag.toString();
                    // Only tags of exactly one digit count as input, so views with other tags can
                    // share this listener harmlessly.
                    if (str.length() == 1 && TextUtils.isDigitsOnly(str)) {
                        // enteredCount is the index of the slot being filled, from 0 to 3, so it
                        // picks the matching indicator among the four.
                        indicatorViews.get(enteredCount).setBackgroundResource(R.drawable.indicator_password_background_pressed);
                        backspaceButton.setVisibility(View.VISIBLE);
                        enteredPassword += str;
                        // The comparison runs on the fourth digit, while enteredCount is still 3.
                        // For example, taps 1, 2, 3, 4 raise the count to 1, 2 and 3, and the
                        // fourth tap compares "1234" with the stored password.
                        if (enteredCount == 3) {
                            String password = new AppPreferences(GuardActivity.this).getPassword();
                            if (enteredPassword.equals(password)) {
                                // The unlocked package is sent only while the binding is up; the
                                // result is set and the activity finishes either way.
                                if (serviceClient.isConnected())
                                    serviceClient.sendUnlockedPackage(appPackageName);
                                setResult(901);
                                finish();
                            } else {
                                // The entry is reset before the dialog opens, so the next attempt
                                // starts from an empty string with all indicators cleared.
                                clearEntry();
                                // The dialog is kept in a field so onPause can dismiss it.
                                errorDialog = DialogUtils.showMessageDialog(GuardActivity.this, getString(R.string.check_current_password_error));
                            }
                        } else {
                            enteredCount++;
                        }
                    }
                }

            } catch (Throwable th) {
            }
        }
    };

    /**
     * Digits typed so far. clearEntry in onCreate sets it to "" so that += never appends to null.
     */
    private String enteredPassword;
    private String appPackageName;
    /**
     * Number of digits accepted before the current tap; it resets to 0 after every failed attempt.
     */
    private int enteredCount;
    private TextView titleView;
    private View backspaceButton;
    private List<View> indicatorViews;
    private List<View> keypadButtons;
    private Handler handler;
    private Dialog errorDialog;
    private BannerRotator bannerRotator;

    @Override
    public void onBackPressed() {
        // The interaction is reported, but its result is ignored, so back navigation always
        // proceeds.
        ActivityGuard.checkInteraction(this.getApplicationContext());
        super.onBackPressed();
    }

    /**
     * Resets the whole keypad state: it hides backspace, returns all four indicators to their
     * default look, empties the password and count, and restores the prompt text.
     */
    private void clearEntry() {
        backspaceButton.setVisibility(View.INVISIBLE);
        for (View view : indicatorViews)
            view.setBackgroundResource(R.drawable.indicator_password_background_default);
        enteredPassword = "";
        enteredCount = 0;
        titleView.setText(getString(R.string.insert_password_for_unlock_app));
    }

    /**
     * Appends a view from the current content view, so it only works after setContentView.
     */
    private void addViewToList(List<View> target, int viewId) {
        target.add(findViewById(viewId));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When an existing instance is reused, the target package is replaced and the banners
        // restart, but digits already entered are kept.
        super.onNewIntent(intent);
        bannerRotator.start();
        setIntent(intent);
        appPackageName = intent.getStringExtra("packageName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new GuardHandler(this);
        // The window feature has to be requested before setContentView, or the platform rejects
        // the call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
        setContentView(R.layout.activity_deactivation);
        bannerRotator = new BannerRotator(this, R.id.frame_layout_deactivation_activity_banner, new BannerClickListener() {
            @Override
            public void onBannerClick(BannerAd banner) {
                // Only banners with action 1 report the default browser as unlocked.
                // serviceClient is null between onStop and the next onStart.
                if (banner != null && banner.action == 1) {
                    if (serviceClient != null) {
                        String browserPackageName = AppEntriesLoader.getDefaultBrowserPackageName(getPackageManager());
                        if (browserPackageName != null)
                            serviceClient.sendUnlockedPackage(browserPackageName);
                    }
                }
            }
        });
        bannerRotator.start();
        // The order of the four indicators decides which one each enteredCount value lights.
        indicatorViews = new ArrayList<View>(4);
        addViewToList(indicatorViews, R.id.view_deactivation_activity_1);
        addViewToList(indicatorViews, R.id.view_deactivation_activity_2);
        addViewToList(indicatorViews, R.id.view_deactivation_activity_3);
        addViewToList(indicatorViews, R.id.view_deactivation_activity_4);
        titleView = (TextView) findViewById(R.id.text_view_deactivation_activity_title);
        backspaceButton = findViewById(R.id.button_deactivation_activity_backspace);
        // Keypad order does not matter, because the digit is read from each button's tag.
        keypadButtons = new ArrayList<View>(10);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_0);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_1);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_2);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_3);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_4);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_5);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_6);

        addViewToList(keypadButtons, R.id.button_deactivation_activity_7);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_8);
        addViewToList(keypadButtons, R.id.button_deactivation_activity_9);

        for (View view : keypadButtons)
            view.setOnClickListener(digitListener);
        backspaceButton.setOnClickListener(backspaceListener);

        // Must run after titleView and backspaceButton are assigned, since clearEntry uses both.
        clearEntry();

        // The package to unlock comes from the launching intent and is null when the extra is
        // missing.
        appPackageName = getIntent().getStringExtra("packageName");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new client is made for every start, because onStop drops the previous one.
        serviceClient = new ProtectionServiceClient(handler);
        connection = serviceClient.getConnection();
        bindService(new Intent(this, AppProtectionService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // A binding is made in every onStart and undone here. Clearing serviceClient stops a
        // second unbind and tells the banner listener the client is gone.
        if (serviceClient != null) {
            // A disconnect request goes out before unbinding while the client is still valid.
            serviceClient.sendDisconnectRequest();
            serviceClient = null;
            unbindService(connection);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Banner display is rescheduled on each resume, paired with the stop in onPause.
        bannerRotator.scheduleShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an open error dialog is dismissed, so the activity never pauses with it still
        // showing.
        if (errorDialog != null && errorDialog.isShowing())
            errorDialog.dismiss();
        bannerRotator.stop();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that ended before the rotator was created.
        if (bannerRotator != null)
            bannerRotator.release();
        super.onDestroy();
    }

    /**
     * Holds the activity only through a weak reference, so queued messages don't keep it alive;
     * every message goes to the default Handler handling.
     */
    private static class GuardHandler extends Handler {
        private final WeakReference<GuardActivity> activityRef;

        public GuardHandler(GuardActivity activity) {
            super();
            this.activityRef = new WeakReference<GuardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
