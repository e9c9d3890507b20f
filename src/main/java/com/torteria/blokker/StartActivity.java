/*
 * Acts as the entry screen and decides where to send the user each time it resumes. If a password,
 * secret question and secret answer are all stored, it binds to AppProtectionService through a
 * ProtectionServiceClient and then, from the status message, opens the current mode's activation
 * or deactivation screen; otherwise it starts the WelcomeActivity setup flow. Child results other
 * than cancel go to a ModeHandler built by ModeFactory. The awaitingResult flag suppresses routing
 * while a launched screen is pending, and onPause clears it and unbinds.
 */
package com.torteria.blokker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.StatusBarUtils;
import com.torteria.blokker.mode.ModeFactory;
import com.torteria.blokker.mode.ModeHandler;
import com.torteria.blokker.service.AppProtectionService;
import com.torteria.blokker.service.ProtectionServiceClient;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public class StartActivity extends Activity {

    private ServiceConnection serviceConnection;
    private ProtectionServiceClient serviceClient;
    private Handler handler;
    /**
     * True from launchForResult until the next onPause, new intent or non-cancel result; onResume
     * and the status message skip routing while it is set.
     */
    private boolean awaitingResult;

    public void launchForResult(Intent intent, int requestCode) {
        awaitingResult = true;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new MessageHandler(this);
        awaitingResult = false;
        StatusBarUtils.setTranslucentStatusBar(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A fresh intent means routing should happen again on the next onResume.
        awaitingResult = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A plain cancel does nothing here; because onPause has cleared the flag, onResume then
        // routes again. Only a cancel carrying is_back_pressed closes the app.
        if (resultCode == RESULT_CANCELED) {
            if (data != null && data.getBooleanExtra("is_back_pressed", false)) {
                closeApp();
            }
        } else {
            awaitingResult = false;
            // A new handler is created for every result, so it reflects the operating mode stored
            // at that moment.
            ModeHandler modeHandler
                    = ModeFactory.create(this);
            modeHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    public void closeApp() {
        // ActivityGuard is told before finish() so it records the close while this activity still
        // exists.
        ActivityGuard.onAppClosed(this);
        finish();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (!awaitingResult) {

            AppPreferences prefs = new AppPreferences(this);
            String password = prefs.getPassword();
            String secretAnswer = prefs.getSecretAnswer();
            String secretQuestion = prefs.getSecretQuestion();

            // All three values must be non-empty; if any one is missing, the full setup flow runs
            // again.
            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(secretAnswer) &&
                    !TextUtils.isEmpty(secretQuestion)) {

                // A new client is made on each resume; its messages reach this activity through
                // handler.
                serviceClient = new ProtectionServiceClient(handler);
                serviceConnection = serviceClient.getConnection();
                bindService(new Intent(this, AppProtectionService.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // WelcomeActivity finishes with 301 after a full setup; that is not a cancel, so
                // it goes on to the ModeHandler.
                launchForResult(new Intent(this, WelcomeActivity.class), 300);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        awaitingResult = false;
        // serviceClient is non-null only when onResume bound the service, so unbind is called only
        // to match a bind.
        if (serviceClient != null) {
            // The disconnect request is sent before unbinding, while the connection is still open.
            serviceClient.sendDisconnectRequest();
            serviceClient = null;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep a destroyed activity
     * reachable.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<StartActivity> activityRef;

        public MessageHandler(StartActivity activity) {
            this.activityRef = new WeakReference<StartActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            StartActivity activity = activityRef.get();

            // Once the activity is gone, the message falls back to default Handler handling.
            if (activity == null) {
                super.handleMessage(msg);
            } else {
                switch (msg.what) {
                    // status reported by the protection service
                    case 4: {
                        int status = msg.arg1;
                        // Ignored while a child screen has been launched, so the activity does not
                        // open a second screen on top of it.
                        if (!activity.awaitingResult) {
                            ModeHandler modeHandler
                                    = ModeFactory.create(activity);
                            // A status of 1 opens the deactivation screen; any other value opens
                            // the activation screen.
                            if (status == 1) {
                                modeHandler.openDeactivationScreen(activity);
                            } else {
                                modeHandler.openActivationScreen(activity);
                            }
                        }
                        break;
                    }

                    default: {
                        super.handleMessage(msg);
                    }
                }
            }
        }
    }
}
