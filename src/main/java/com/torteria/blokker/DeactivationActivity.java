/*
 * A four-digit PIN pad that stops app protection. On a correct PIN it sends a stop action to
 * AppProtectionService, sets result 201 and finishes. Each digit comes from the tapped button's
 * tag and lights the next indicator, and the fourth digit triggers a comparison with the stored
 * password. A wrong PIN clears the entry, and every third miss offers the secret answer route,
 * which sets 202 and finishes. From start to stop the activity is bound to AppProtectionService
 * through a ProtectionServiceClient. A banner rotator uses that client to pass the default browser
 * package when a banner with action 1 is clicked.
 */
package com.torteria.blokker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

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

public class DeactivationActivity extends BaseActivity
{
	/**
	 * The four PIN indicators in order; the indicator at index i fills when digit i + 1 is typed.
	 */
	private List<View> pinViews;
	private List<View> digitButtons;
	private View backspaceView;
	private ProtectionServiceClient serviceClient;
	private ServiceConnection serviceConnection;
	private Handler handler;
	/**
	 * Digits typed so far; digitIndex is the indicator the next digit fills and stays in 0..3,
	 * since it grows only below 3 and resetPin returns it to 0.
	 */
	private String enteredPin;
	private int digitIndex;
	private int failCount;
	private Dialog dialog;
	private BannerRotator bannerRotator;

	/**
	 * Clears the whole entry rather than a single digit: it hides backspace, empties every
	 * indicator and drops the typed digits. Both backspace and a wrong fourth digit come here.
	 */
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

	private void addViewTo(List<View> list, int id)
	{
		list.add(findViewById(id));
	}

	private View.OnClickListener backspaceListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// After one digit digitIndex is already 1, so any non-empty entry can be cleared; on
			// an empty entry the tap does nothing.
			if (digitIndex > 0)
			{
				resetPin();
			}
		}
	};

	private View.OnClickListener digitListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// Taps are ignored unless ActivityGuard.isAllowed approves this activity, and any
				// throwable raised while handling a tap is caught and dropped below.
				if (ActivityGuard.isAllowed(DeactivationActivity.this))
				{
					Object tag = v.getTag();
					if (tag != null)
					{
						String digitCode = tag.toString();
						// The digit comes from the button's tag, not its position, so each tag
						// must be a single character such as "7"; any other tag is ignored.
						if (digitCode.length() == 1 && TextUtils.isDigitsOnly(digitCode))
						{
							View pinView = pinViews.get(digitIndex);
							pinView.setBackgroundResource(R.drawable.indicator_password_background_pressed);
							backspaceView.setVisibility(View.VISIBLE);
							enteredPin += digitCode;
							// Example: tapping 1, 2, 3, 4 builds "1234" while digitIndex goes from
							// 0 to 3; the fourth tap compares against the stored password instead
							// of advancing.
							if (digitIndex == 3)
							{
								AppPreferences preferences = new AppPreferences(DeactivationActivity.this);
								String password = preferences.getPassword();
								if (enteredPin.equals(password))
								{
									Intent intent = new Intent(
											DeactivationActivity.this,
											AppProtectionService.class);
									// The stop request is this action on an intent to
									// AppProtectionService; after sending it the activity reports
									// 201 and closes.
									intent.setAction("com.torteria.blokker.service.AppProtectionService.stop_lock_service");
									startService(intent);
									setResult(201);
									finish();
								}
								else
								{
									resetPin();
									boolean showPopup = false;
									// Misses one and two raise failCount to 1 and 2; the third
									// offers the secret answer and resets the count to 0.
									if (failCount == 2)
									{
										showPopup = true;
										failCount = 0;
									}
									else
									{
										failCount++;
									}
									if (showPopup)
									{
										dialog = DialogUtils.showConfirmDialog(
												DeactivationActivity.this,
												getString(R.string.enter_secret_answer),
												getString(R.string.enter_secret_answer_yes),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														// Result 202 reports that the user chose the secret
														// answer route; No only closes the dialog and leaves
														// the cleared pad in place.
														setResult(202);
														finish();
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
										dialog = DialogUtils.showMessageDialog(
												DeactivationActivity.this,
												getString(R.string.check_current_password_error));
									}
								}
							}
							else
							{
								digitIndex++;
							}
						}
					}
				}
			}
			catch (Throwable e)
			{

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created first because onStart hands it to each new ProtectionServiceClient.
		handler = new DeactivationHandler(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
		setContentView(R.layout.activity_deactivation);

		bannerRotator = new BannerRotator(this, R.id.frame_layout_deactivation_activity_banner, new BannerClickListener()
		{
			@Override
			public void onBannerClick(BannerAd banner)
			{
				// Only banners with action 1 act here. The default browser package is sent through
				// the bound client, and the send is skipped when the client was dropped in onStop
				// or no default browser exists.
				if (banner != null && banner.action == 1)
				{
					if (serviceClient != null)
					{
						String browser = AppEntriesLoader.getDefaultBrowserPackageName(getPackageManager());
						if (browser != null)
						{
							serviceClient.sendUnlockedPackage(browser);
						}
					}
				}
			}
		});
		bannerRotator.start();

		// The order of these four ids fixes which indicator each digit position lights.
		pinViews = new ArrayList<>(4);
		addViewTo(pinViews, R.id.view_deactivation_activity_1);
		addViewTo(pinViews, R.id.view_deactivation_activity_2);
		addViewTo(pinViews, R.id.view_deactivation_activity_3);
		addViewTo(pinViews, R.id.view_deactivation_activity_4);

		backspaceView = findViewById(R.id.button_deactivation_activity_backspace);

		// Order here doesn't matter, because each button's digit is read from its tag.
		digitButtons = new ArrayList<>(10);
		addViewTo(digitButtons, R.id.button_deactivation_activity_0);
		addViewTo(digitButtons, R.id.button_deactivation_activity_1);
		addViewTo(digitButtons, R.id.button_deactivation_activity_2);
		addViewTo(digitButtons, R.id.button_deactivation_activity_3);
		addViewTo(digitButtons, R.id.button_deactivation_activity_4);
		addViewTo(digitButtons, R.id.button_deactivation_activity_5);
		addViewTo(digitButtons, R.id.button_deactivation_activity_6);
		addViewTo(digitButtons, R.id.button_deactivation_activity_7);
		addViewTo(digitButtons, R.id.button_deactivation_activity_8);
		addViewTo(digitButtons, R.id.button_deactivation_activity_9);

		for (View digitButton : digitButtons)
		{
			digitButton.setOnClickListener(digitListener);
		}

		backspaceView.setOnClickListener(backspaceListener);

		//state
		resetPin();
		failCount = 0;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A new client and connection are made on every start, since onStop drops the client;
		// BIND_AUTO_CREATE creates the service if it isn't running.
		serviceClient = new ProtectionServiceClient(handler);
		serviceConnection = serviceClient.getConnection();

		Intent intent = new Intent(DeactivationActivity.this, AppProtectionService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		// A non-null serviceClient means bound. Nulling it prevents a second unbind and turns
		// banner clicks into no-ops.
		if (serviceClient != null)
		{
			// The disconnect request goes out before unbinding, while the connection is still open.
			serviceClient.sendDisconnectRequest();
			serviceClient = null;
			unbindService(serviceConnection);
		}
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The rotator is started in onCreate, scheduled to show on each resume, stopped on each
		// pause and released on destroy.
		bannerRotator.scheduleShow();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismissing here keeps a shown dialog from staying attached once the screen is paused.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		bannerRotator.stop();
	}

	@Override
	protected void onDestroy()
	{
		if (bannerRotator != null)
		{
			bannerRotator.release();
		}
		super.onDestroy();
	}

	private static class DeactivationHandler extends Handler
	{
		/**
		 * The activity is held weakly so queued messages don't keep it alive; handleMessage only
		 * passes messages to Handler.
		 */
		private final WeakReference<DeactivationActivity> activityRef;

		public DeactivationHandler(DeactivationActivity activity)
		{
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	}
}
