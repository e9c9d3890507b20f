/*
 * Drives a four-digit PIN pad on the activity_deactivation layout. All ten digit buttons share
 * digitListener, which lights one indicator per digit and appends to enteredPin until the fourth
 * digit triggers the check. resetPin is the only way the entry shrinks, so backspace wipes every
 * digit rather than the last one. The dialog field keeps the last error dialog so that onPause can
 * dismiss it.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.DialogUtils;
import com.torteria.blokker.helpers.StatusBarUtils;
import com.torteria.blokker.service.AppProtectionService;

import java.util.ArrayList;
import java.util.List;

/**
 * Hidden mode's counterpart of DeactivationActivity, on the same layout. The correct PIN starts
 * the protection service and returns 101; a wrong PIN clears the pad and shows the error.
 */
public class ActivationActivity extends BaseActivity
{
	/**
	 * The four indicators in order; digitIndex picks the one the next digit lights.
	 */
	private List<View> pinViews;
	private View backspaceView;
	private String enteredPin;
	/**
	 * Index of the indicator for the next digit, from 0 to 3. It stops at 3, so the fourth digit
	 * both lights indicator 3 and triggers the comparison.
	 */
	private int digitIndex;
	private Dialog dialog;

	private void resetPin()
	{
		backspaceView.setVisibility(View.INVISIBLE);
		for (View pinView : pinViews)
		{
			pinView.setBackgroundResource(R.drawable.indicator_password_background_default);
		}
		enteredPin = "";
		digitIndex = 0;
	}

	private View.OnClickListener digitListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Object tag = v.getTag();
			// isAllowed also records this tap as the last interaction, so a second tap within the
			// repeat interval, or any tap while the screen is finishing, is dropped.
			if (!ActivityGuard.isAllowed(ActivationActivity.this) || tag == null)
			{
				return;
			}
			String digitCode = tag.toString();
			// Only a tag of exactly one digit counts; for example, a button tagged "7" appends
			// "7", and any other tag is ignored.
			if (digitCode.length() == 1 && TextUtils.isDigitsOnly(digitCode))
			{
				pinViews.get(digitIndex).setBackgroundResource(R.drawable.indicator_password_background_pressed);
				backspaceView.setVisibility(View.VISIBLE);
				enteredPin += digitCode;
				// After the first three digits the index advances. The fourth tap arrives with
				// digitIndex already at 3, so entering 1, 2, 3, 4 compares "1234" with the stored
				// password.
				if (digitIndex < 3)
				{
					digitIndex++;
				}
				else if (enteredPin.equals(new AppPreferences(ActivationActivity.this).getPassword()))
				{
					Intent intent = new Intent(ActivationActivity.this, AppProtectionService.class);
					intent.setAction("com.torteria.blokker.service.AppProtectionService.start_lock_service");
					startService(intent);
					setResult(101);
					finish();
				}
				else
				{
					resetPin();
					dialog = DialogUtils.showMessageDialog(ActivationActivity.this,
							getString(R.string.check_current_password_error));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
		setContentView(R.layout.activity_deactivation);

		pinViews = new ArrayList<>(4);
		for (int id : new int[] {R.id.view_deactivation_activity_1, R.id.view_deactivation_activity_2,
				R.id.view_deactivation_activity_3, R.id.view_deactivation_activity_4})
		{
			pinViews.add(findViewById(id));
		}
		for (int id : new int[] {R.id.button_deactivation_activity_0, R.id.button_deactivation_activity_1,
				R.id.button_deactivation_activity_2, R.id.button_deactivation_activity_3,
				R.id.button_deactivation_activity_4, R.id.button_deactivation_activity_5,
				R.id.button_deactivation_activity_6, R.id.button_deactivation_activity_7,
				R.id.button_deactivation_activity_8, R.id.button_deactivation_activity_9})
		{
			findViewById(id).setOnClickListener(digitListener);
		}
		backspaceView = findViewById(R.id.button_deactivation_activity_backspace);
		backspaceView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetPin();
			}
		});
		// Starts with an empty entry and a hidden backspace. Without this, enteredPin would begin
		// as null and string concatenation would turn it into "null" followed by the digits.
		resetPin();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismisses the error dialog here so it does not outlive this screen's window.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}
}
