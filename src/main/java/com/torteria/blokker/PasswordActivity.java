/*
 * Provides a four-digit PIN keypad with two modes: checking the stored password, and setting a new
 * one that must be entered twice. All ten digit buttons share one listener, which lights one
 * indicator per digit and acts only on the fourth; backspace clears the whole entry. setState
 * resets all entry state and the title, and runs from onCreate with the "state" extra
 * (CHECK_CURRENT by default) and again after any mismatch. A correct current password moves to
 * SET_CHANGE; a matching confirmation saves the password and, once the dialog's OK is pressed,
 * finishes with result 401.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.helpers.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @noinspection WeakerAccess
 */
public class PasswordActivity extends BaseActivity {

    /**
     * The only two modes setState accepts; any other value makes it throw.
     */
    private static final int CHECK_CURRENT = 1;
    private static final int SET_CHANGE = 2;
    private int mode;
    /**
     * In SET_CHANGE, 0 while the new password is typed the first time and 1 while it is confirmed.
     */
    private int stage;

    private TextView titleView;
    private List<View> indicators;
    private List<View> digitButtons;
    private View backspaceButton;
    /**
     * Holds the first entry of the new password until the confirmation is compared against it.
     */
    private String firstPassword;
    private String input;
    /**
     * Number of digits entered before the current press, from 0 to 3; it also indexes the
     * indicator to light next.
     */
    private int digitCount;

    /**
     * Kept so onPause can dismiss whichever dialog was shown last.
     */
    private Dialog dialog;

    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clears the whole entry rather than the last digit, and does nothing when no digit
            // has been typed.
            if (digitCount > 0) {
                backspaceButton.setVisibility(View.INVISIBLE);
                for (View indicator : indicators) {
                    indicator.setBackgroundResource
                            (R.drawable.indicator_password_background_default);
                }
                input = "";
                digitCount = 0;
            }
        }
    };

    private View.OnClickListener digitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Object tag = v.getTag();

            // The digit comes from the button's tag, not its position; a press is ignored unless
            // the tag is exactly one digit character.
            if (tag != null) {
                String eventInput = tag.toString();
                if (eventInput.length() == 1 && TextUtils.isDigitsOnly(eventInput)) {
                    // Lights the indicator for this position before the count is checked, so the
                    // fourth dot is lit when the PIN is evaluated.
                    indicators.get(digitCount)
                            .setBackgroundResource
                                    (R.drawable.indicator_password_background_pressed);
                    backspaceButton.setVisibility(View.VISIBLE);
                    input += eventInput;
                    // Pressing 1, 2, 3, 4 finds digitCount at 0, 1, 2, 3; the fourth press sees 3,
                    // so "1234" is evaluated here and the count is not advanced.
                    if (digitCount == 3) {
                        if (mode == CHECK_CURRENT) {
                            AppPreferences prefs = new AppPreferences(PasswordActivity.this);
                            String password = prefs.getPassword();
                            // A stored empty password can never equal the four-character input, so
                            // the check fails until a password has been set.
                            if (input.equals(password)) {
                                setState(SET_CHANGE);
                            } else {
                                // Resetting to the same mode clears the dots and input so the user
                                // can retry.
                                setState(CHECK_CURRENT);
                                dialog = DialogUtils.showMessageDialog(PasswordActivity.this,
                                        getString(R.string.check_current_password_error));
                            }
                        } else if (mode == SET_CHANGE) {
                            if (stage == 1) {
                                // Stage 1 means the first entry is already held in firstPassword.
                                if (firstPassword.equals(input)) {
                                    AppPreferences prefs = new AppPreferences(PasswordActivity.this);
                                    prefs.setPassword(input);
                                    dialog = DialogUtils.showOkDialog(PasswordActivity.this,
                                            getString(R.string.password_changed),
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // WelcomeActivity treats 401 on request 400 as success
                                            // and moves on to the secret question screen.
                                            setResult(401);
                                            finish();
                                        }
                                    });
                                } else {
                                    // On mismatch, setState sets stage to 0 and empties
                                    // firstPassword, so both entries must be typed again.
                                    setState(SET_CHANGE);
                                    dialog = DialogUtils.showMessageDialog(PasswordActivity.this,
                                            getString(R.string.check_second_password_error));
                                }
                            } else {
                                // Stage 0: keeps the first entry, clears the display and counters,
                                // and asks for the same four digits again.
                                backspaceButton.setVisibility(View.INVISIBLE);
                                titleView.setText(getString
                                        (R.string.insert_new_password_second_time));
                                for (View indicator : indicators) {
                                    indicator.setBackgroundResource
                                            (R.drawable.indicator_password_background_default);
                                }
                                firstPassword = input;
                                input = "";
                                digitCount = 0;
                                ++stage;
                            }
                        }
                    } else {
                        ++digitCount;
                    }
                }
            }
        }
    };

    /**
     * Must run after onCreate has found the views, because it updates the backspace button,
     * indicators and title.
     */
    private void setState(int mode) {
        if (mode == CHECK_CURRENT || mode == SET_CHANGE) {
            this.mode = mode;
        } else {
            throw new IllegalStateException();
        }
        backspaceButton.setVisibility(View.INVISIBLE);
        for (View indicator : indicators) {
            indicator.setBackgroundResource(R.drawable.indicator_password_background_default);
        }
        firstPassword = "";
        input = "";
        stage = 0;
        digitCount = 0;
        if (this.mode == CHECK_CURRENT) {
            titleView.setText(getString(R.string.insert_old_password));
        } else if (this.mode == SET_CHANGE) {
            titleView.setText(getString(R.string.insert_new_password));
        }
    }

    private void addViewToList(List<View> list, int id) {
        list.add(findViewById(id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
        setContentView(R.layout.activity_password);
        // Order matters: position i in this list is the dot lit for the (i+1)th digit.
        indicators = new ArrayList<View>(4);
        addViewToList(indicators, R.id.view_password_activity_1);
        addViewToList(indicators, R.id.view_password_activity_2);
        addViewToList(indicators, R.id.view_password_activity_3);
        addViewToList(indicators, R.id.view_password_activity_4);
        titleView = (TextView) findViewById(R.id.text_view_password_activity_title);
        backspaceButton = findViewById(R.id.button_password_activity_backspace);
        // Order here does not affect the digit entered, since each button's value comes from its
        // tag.
        digitButtons = new ArrayList<View>(10);
        addViewToList(digitButtons, R.id.button_password_activity_0);
        addViewToList(digitButtons, R.id.button_password_activity_1);
        addViewToList(digitButtons, R.id.button_password_activity_2);
        addViewToList(digitButtons, R.id.button_password_activity_3);
        addViewToList(digitButtons, R.id.button_password_activity_4);
        addViewToList(digitButtons, R.id.button_password_activity_5);
        addViewToList(digitButtons, R.id.button_password_activity_6);
        addViewToList(digitButtons, R.id.button_password_activity_7);
        addViewToList(digitButtons, R.id.button_password_activity_8);
        addViewToList(digitButtons, R.id.button_password_activity_9);
        for (View digitButton : digitButtons) {
            digitButton.setOnClickListener(digitListener);
        }
        backspaceButton.setOnClickListener(backspaceListener);

        Intent intent = getIntent();
        // WelcomeActivity passes 2 (SET_CHANGE) to skip checking a current password; without the
        // extra, the current password is checked first.
        final int activityState = intent.getIntExtra("state", CHECK_CURRENT);
        setState(activityState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so a dialog does not stay attached to an activity that is leaving the
        // screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
