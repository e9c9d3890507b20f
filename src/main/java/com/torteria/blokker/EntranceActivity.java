/*
 * A four-digit PIN gate built on the deactivation layout. A correct PIN sets result 1001 and
 * finishes. Every third miss offers the secret answer route, which sets 1002 and finishes. Unlike
 * DeactivationActivity, taps pass no ActivityGuard check, nothing is sent to the service on
 * success, and resetPin also restores the title prompt. The binding to AppProtectionService from
 * start to stop and the banner rotator work the same way, with a browser package sent on clicks of
 * action 1 banners.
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
import android.widget.TextView;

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

public class EntranceActivity extends BaseActivity
{
	private List<View> pinViews;
	private View backspaceView;
	private List<View> digitButtons;
	private String enteredPin;
	private int digitIndex;
	/**
	 * Wrong PINs since the last popup turn, running 0, 1, 2 before the third miss resets it.
	 */
	private int failCount;
	private Dialog dialog;
	private ProtectionServiceClient serviceClient;
	private ServiceConnection serviceConnection;
	private Handler handler;
	private BannerRotator bannerRotator;
	private TextView statusText;

	/**
	 * Besides clearing the entry it sets the title back to the unlock prompt. It reads statusText
	 * and backspaceView, so onCreate must look up both before its first call.
	 */
	private void resetPin()
	{
		backspaceView.setVisibility(View.INVISIBLE);
		for (View pinView : pinViews)
		{
			pinView.setBackgroundResource(R.drawable.indicator_password_background_default);
		}
		this.enteredPin = "";
		this.digitIndex = 0;
		this.statusText.setText(getString(R.string.insert_password_for_unlock_blokker));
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
			// Any entry of one or more digits is cleared in full; an empty entry ignores the tap.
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
			Object tag = v.getTag();
			if (tag != null)
			{
				String digitCode = tag.toString();
				// The digit comes from the button's tag, which must be one character such as "4";
				// any other tag is ignored.
				if (digitCode.length() == 1 && TextUtils.isDigitsOnly(digitCode))
				{
					// digitIndex is always 0..3 here, since it advances only below 3 and resetPin
					// returns it to 0.
					View pinView = pinViews.get(digitIndex);
					pinView.setBackgroundResource(R.drawable.indicator_password_background_pressed);
					backspaceView.setVisibility(View.VISIBLE);
					enteredPin += digitCode;
					// Example: tapping 9, 0, 9, 0 builds "9090" while digitIndex runs from 0 to 3;
					// the fourth tap compares instead of advancing.
					if (digitIndex == 3)
					{
						AppPreferences preferences = new AppPreferences(EntranceActivity.this);
						String password = preferences.getPassword();
						// A null stored password never equals, so in that case every attempt
						// counts as a miss.
						if (enteredPin.equals(password))
						{
							// On success only the result is reported; nothing is sent to the
							// service.
							setResult(1001);
							finish();
						}
						else
						{
							resetPin();
							boolean showPopup = false;
							// Misses one and two raise failCount to 1 and 2; the third opens the
							// offer and sets the count back to 0.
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
										EntranceActivity.this,
										getString(R.string.enter_secret_answer),
										getString(R.string.enter_secret_answer_yes),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Result 1002 reports that the user chose the secret
												// answer route; No only closes the dialog.
												setResult(1002);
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
										EntranceActivity.this,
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
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		handler = new EntranceHandler(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StatusBarUtils.setStatusBarColor(this, R.color.status_bar_blue);
		// Reuses the deactivation layout, so every id below carries the deactivation prefix.
		setContentView(R.layout.activity_deactivation);

		bannerRotator = new BannerRotator(this, R.id.frame_layout_deactivation_activity_banner, new BannerClickListener()
		{
			@Override
			public void onBannerClick(BannerAd banner)
			{
				// Acts only on banners with action 1, and only while the client set in onStart is
				// present and a default browser exists.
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

		pinViews = new ArrayList<>(4);
		addViewTo(pinViews, R.id.view_deactivation_activity_1);
		addViewTo(pinViews, R.id.view_deactivation_activity_2);
		addViewTo(pinViews, R.id.view_deactivation_activity_3);
		addViewTo(pinViews, R.id.view_deactivation_activity_4);

		// Looked up before the final resetPin call in onCreate, which writes to this view.
		statusText = (TextView) findViewById(R.id.text_view_deactivation_activity_title);
		backspaceView = findViewById(R.id.button_deactivation_activity_backspace);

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

		resetPin();
		failCount = 0;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A new client and connection are made on every start, because onStop sets the client to
		// null; BIND_AUTO_CREATE creates the service if needed.
		serviceClient = new ProtectionServiceClient(handler);
		serviceConnection = serviceClient.getConnection();

		Intent intent = new Intent(EntranceActivity.this, AppProtectionService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		// A non-null serviceClient means bound. The disconnect request is sent before
		// unbinding, and nulling prevents a second unbind.
		if (serviceClient != null)
		{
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
		// The rotator is started in onCreate, scheduled to show on each resume, stopped on pause
		// and released on destroy.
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

	private static class EntranceHandler extends Handler
	{
		/**
		 * The activity is held weakly so queued messages don't keep it alive; handleMessage only
		 * passes messages to Handler.
		 */
		private final WeakReference<EntranceActivity> activityRef;

		public EntranceHandler(EntranceActivity activity)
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
