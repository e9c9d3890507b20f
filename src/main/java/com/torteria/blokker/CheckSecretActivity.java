/*
 * Shows the stored secret question and checks the typed answer against the stored answer. A match
 * opens a dialog whose OK sets result 801 and finishes. Misses are counted in failCount, and every
 * third miss starts the count over. On that miss, if the device has a "com.google" account, the
 * user is offered a credential check for that account instead; it sets 801 when confirmed and
 * finishes in every outcome. Other misses show a message saying the answer was empty or wrong. The
 * latest dialog is kept in one field so onPause can dismiss it, and every touch passes through
 * KeyboardDismisser around normal dispatch.
 */
package com.torteria.blokker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torteria.blokker.helpers.AccountUtils;
import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.helpers.KeyboardDismisser;
import com.torteria.blokker.helpers.StatusBarUtils;

import java.io.IOException;

public class CheckSecretActivity extends BaseActivity
{
	private TextView questionView;
	private EditText answerInput;
	private Button okButton;
	private Dialog dialog;
	/**
	 * Consecutive empty or wrong answers since the last popup turn; it runs 0, 1, 2 and the third
	 * miss puts it back to 0.
	 */
	private int failCount;
	/**
	 * Set once in onCreate; when false, the third miss falls through to the ordinary error message
	 * instead of the account offer.
	 */
	private boolean hasGoogleAccount;
	private KeyboardDismisser touchHelper = new KeyboardDismisser(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
		setContentView(R.layout.activity_check_secret);

		questionView = (TextView) findViewById(R.id.text_view_check_secret_activity_question);
		answerInput = (EditText) findViewById(R.id.edit_text_check_secret_activity_answer);
		okButton = (Button) findViewById(R.id.button_check_secret_activity_ok);

		answerInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The answer is trimmed and compared with equals, so case matters but surrounding
				// spaces don't; EnterSecretActivity also saves the answer trimmed. A null stored
				// answer never equals, so it counts as a miss.
				String answer = answerInput.getText().toString().trim();
				boolean isAnswerEmpty = TextUtils.isEmpty(answer);
				String secretAnswer = new AppPreferences(CheckSecretActivity.this).getSecretAnswer();
				if (isAnswerEmpty || !answer.equals(secretAnswer))
				{
					boolean showPopup = false;
					// Example: misses one and two move failCount from 0 to 1 to 2; the third sees
					// 2, sets showPopup and starts the count over at 0.
					if (failCount == 2)
					{
						showPopup = true;
						failCount = 0;
					}
					else
					{
						failCount++;
					}
					if (showPopup && hasGoogleAccount)
					{
						dialog = DialogUtils.showConfirmDialog(
								CheckSecretActivity.this,
								getString(R.string.enter_secret_answer_google_account),
								getString(R.string.enter_secret_answer_yes),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Account account = AccountUtils.getAccount(CheckSecretActivity.this, "com.google");
										AccountManager am = AccountManager.get(CheckSecretActivity.this);
										// Passing the activity lets AccountManager start the
										// credential prompt itself, and a null handler delivers
										// the callback on the main thread.
										am.confirmCredentials(account, null, CheckSecretActivity.this, new AccountManagerCallback<Bundle>()
										{
											@Override
											public void run(AccountManagerFuture<Bundle> future)
											{
												try
												{
													Bundle bundle = future.getResult();
													boolean result = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
													if (result)
													{
														setResult(801);
													}
												}
												catch (OperationCanceledException | AuthenticatorException | IOException e)
												{
													e.printStackTrace();
												}
												finally
												{
													// The screen closes whether the check passed, was
													// refused, was cancelled or threw; only a true
													// KEY_BOOLEAN_RESULT leaves result 801.
													finish();
												}
											}
										}, null);
									}
								}, getString(R.string.enter_secret_answer_no),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
									}
								});
					}
					else
					{
						if (isAnswerEmpty)
						{
							dialog = DialogUtils.showMessageDialog(
									CheckSecretActivity.this,
									getString(R.string.answer_not_empty));
						}
						else
						{
							dialog = DialogUtils.showMessageDialog(
									CheckSecretActivity.this,
									getString(R.string.answer_check_not_passed));
						}
					}
				}
				else
				{
					// The 801 result is set only when the user taps OK, not at the moment the
					// answer matches.
					dialog = DialogUtils.showOkDialog(
							CheckSecretActivity.this,
							getString(R.string.answer_check_passed),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									setResult(801);
									finish();
								}
							});
				}
			}
		});

		AppPreferences preferences = new AppPreferences(this);
		String question = preferences.getSecretQuestion();
		questionView.setText(question);

		failCount = 0;
		hasGoogleAccount = AccountUtils.hasAccount(this, "com.google");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Focus is read before dispatch, so the helper sees the view that held focus when the
		// touch arrived, together with whether the window consumed the event.
		touchHelper.recordTouchDown(event);
		View focusView = getCurrentFocus();
		boolean handled = super.dispatchTouchEvent(event);
		return touchHelper.handleTouch(event, focusView, handled);
	}
}
