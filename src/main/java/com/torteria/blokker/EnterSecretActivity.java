/*
 * Lets the user set the secret question and answer that CheckSecretActivity later checks. Both
 * fields are trimmed and must be non-empty. The values are saved to AppPreferences, and the
 * success dialog's OK sets result 501 and finishes. Focusing or tapping an empty question field
 * opens a single-choice list of preset questions. Picking any entry but the last copies that
 * question into the field and moves focus to the answer field.
 */
package com.torteria.blokker;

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

import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.helpers.KeyboardDismisser;
import com.torteria.blokker.helpers.StatusBarUtils;

import org.apache.commons.lang3.mutable.MutableInt;

public class EnterSecretActivity extends BaseActivity
{
	private EditText questionInput;
	private EditText answerInput;
	private Button okButton;
	private Dialog dialog;
	private KeyboardDismisser touchHelper = new KeyboardDismisser(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
		setContentView(R.layout.activity_enter_secret);

		questionInput = (EditText) findViewById(R.id.edit_text_enter_secret_activity_question);
		answerInput = (EditText) findViewById(R.id.edit_text_enter_secret_activity_answer);
		okButton = (Button) findViewById(R.id.button_enter_secret_activity_ok);

		questionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		answerInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// The focus listener opens the list when the field gains focus, and the click listener
		// below covers taps on a field that already has focus, since those raise no focus change.
		questionInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					pickSecretQuestion();
				}
			}
		});

		questionInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickSecretQuestion();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String question = questionInput.getText().toString();
				String answer = answerInput.getText().toString();

				String trimmedQuestion = question.trim();
				String trimmedAnswer = answer.trim();

				// Whitespace-only input counts as empty once trimmed.
				if (TextUtils.isEmpty(trimmedQuestion) || TextUtils.isEmpty(trimmedAnswer))
				{
					dialog = DialogUtils.showMessageDialog(
							EnterSecretActivity.this,
							getString(R.string.question_and_answer_not_empty));
				}
				else
				{
					AppPreferences preferences = new AppPreferences(EnterSecretActivity.this);
					// Saved trimmed, so CheckSecretActivity's trimmed comparison can match the
					// answer.
					preferences.setSecretQuestion(trimmedQuestion);
					preferences.setSecretAnswer(trimmedAnswer);

					dialog = DialogUtils.showOkDialog(
							EnterSecretActivity.this,
							getString(R.string.secret_changed_successfully),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									setResult(501);
									finish();
								}
							});
				}
			}
		});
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
		touchHelper.recordTouchDown(event);
		View focusView = getCurrentFocus();
		boolean handled = super.dispatchTouchEvent(event);
		return touchHelper.handleTouch(event, focusView, handled);
	}

	/**
	 * Does nothing once the field holds any text, so a typed or already chosen question is never
	 * replaced by the list.
	 */
	private void pickSecretQuestion()
	{
		String question = questionInput.getText().toString();
		if (TextUtils.isEmpty(question))
		{
			final String[] questions = getResources().getStringArray(R.array.secret_questions);
			// The last entry is preselected and treated as no choice. Example: with five questions
			// lastIndex is 4; tapping item 2 and then OK fills in questions[2], while OK with no
			// item tapped (still -1) or with item 4 leaves the field unchanged.
			final int lastIndex = questions.length - 1;
			// A mutable holder lets the item listener record the tap for the OK listener, because
			// anonymous classes can capture only effectively final locals.
			final MutableInt selected = new MutableInt(-1);
			dialog = DialogUtils.showSingleChoiceDialog(
					EnterSecretActivity.this,
					getString(R.string.secret_question),
					questions,
					lastIndex,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							selected.setValue(which);
						}
					}, getString(android.R.string.ok),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							int selectedIndex = selected.getValue();
							if (selectedIndex != -1 && selectedIndex != lastIndex)
							{
								String selectedQuestion = questions[selectedIndex];
								questionInput.setText(selectedQuestion);
								// Focus is requested through post, so it runs after the current
								// click has been handled rather than inside it.
								answerInput.post(new Runnable()
								{
									@Override
									public void run()
									{
										answerInput.requestFocus();
									}
								});
							}
						}
					}, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
	}
}
