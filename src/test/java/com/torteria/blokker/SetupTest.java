/*
 * Walks the first run from an empty store to the app list: welcome, choosing hidden mode, setting
 * a PIN after one mismatched confirmation, then picking a secret question and answer after one
 * rejected empty answer. After each screen, the test checks what AppPreferences now holds.
 */
package com.torteria.blokker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first run, from StartActivity with nothing stored to the app list. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void firstRunSetsModePinAndSecretThenOpensTheList() {
        StartActivity start = Host.launch(StartActivity.class);
        WelcomeActivity welcome = Host.open(WelcomeActivity.class);
        Host.tap(welcome, R.id.button_welcome_activity_ok);

        OperatingModeActivity mode = Host.open(OperatingModeActivity.class);
        Host.tap(mode, R.id.linear_layout_operation_mode_activity_hidden);
        Host.tap(mode, R.id.button_operation_mode_activity_ok);
        Host.finish(mode, welcome);
        // The hidden-mode layout stores operating mode 1.
        assertEquals(1, new AppPreferences(welcome).getOperatingMode());

        PasswordActivity password = Host.open(PasswordActivity.class);
        Host.pin(password, "1234");
        // A confirmation that differs ("1234" then "4321") is rejected, and both entries are asked
        // for again.
        Host.pin(password, "4321");
        assertEquals(welcome.getString(R.string.check_second_password_error), Host.message());
        Host.press(android.R.id.button1);
        Host.pin(password, "1234");
        Host.pin(password, "1234");
        Host.press(android.R.id.button1);
        Host.finish(password, welcome);
        assertEquals("1234", new AppPreferences(welcome).getPassword());

        EnterSecretActivity secret = Host.open(EnterSecretActivity.class);
        Host.tap(secret, R.id.edit_text_enter_secret_activity_question);
        // Tapping the question field opens a list dialog, and item 0 is the first entry of
        // secret_questions.
        shadowOf((android.app.AlertDialog) Host.dialog()).clickOnItem(0);
        Host.press(android.R.id.button1);
        String question = secret.getResources().getStringArray(R.array.secret_questions)[0];
        assertEquals(question, ((EditText) secret.findViewById(R.id.edit_text_enter_secret_activity_question))
                .getText().toString());
        // OK with the answer still empty is refused with question_and_answer_not_empty.
        Host.tap(secret, R.id.button_enter_secret_activity_ok);
        assertEquals(secret.getString(R.string.question_and_answer_not_empty), Host.message());
        Host.press(android.R.id.button1);
        ((EditText) secret.findViewById(R.id.edit_text_enter_secret_activity_answer)).setText(" Rex ");
        Host.tap(secret, R.id.button_enter_secret_activity_ok);
        Host.press(android.R.id.button1);
        Host.finish(secret, welcome);
        assertEquals("Rex", new AppPreferences(welcome).getSecretAnswer());
        assertEquals(question, new AppPreferences(welcome).getSecretQuestion());

        // With mode, PIN and secret now stored, returning to StartActivity starts MainActivity.
        Host.finish(welcome, start);
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
