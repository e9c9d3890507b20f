/*
 * Asks the user to rate the app with a star bar and routes the answer: ratings up to 3 open a
 * feedback email prompt, and higher ones open the store page for packageName. The chained setters
 * must be called before show, because the dialog is rebuilt from the fields on every show. A
 * launch counter and a disabled flag live in the SharedPreferences file named after the package,
 * so they persist across runs and are shared by every instance.
 */
package com.torteria.blokker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torteria.blokker.R;
import com.torteria.blokker.helpers.ActivityGuard;

public class RateDialog {

	private final Activity activity;
	private AlertDialog ratingDialog;
	private AlertDialog feedbackDialog;

	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;
	private String neutralLabel;
	
	private String packageName;
	
	private String feedbackTitle;
	private String feedbackMessage;
	private String feedbackPositiveLabel;
	private String feedbackNegativeLabel;
	private String feedbackEmail;
	private RatingBar ratingBar;

	public RateDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * ratingBar is reassigned here and read by the positive handler, so it always refers to the
	 * bar in the dialog just built.
	 */
	private void buildRatingDialog() {

		final LayoutInflater inflater = LayoutInflater.from(activity);
		final View layout = inflater.inflate(R.layout.dialog_rate, null);

		final TextView text = (TextView) layout
				.findViewById(R.id.dialog_rate_text);
		text.setText(message);

		ratingBar = (RatingBar) layout.findViewById(R.id.dialog_rate_bar);

		final AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(activity);
		ratingDialogBuilder.setTitle(title);
		ratingDialogBuilder.setView(layout);
		ratingDialogBuilder.setPositiveButton(positiveLabel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Disabling comes first, so after either outcome, isDisabled makes show
						// and showAfterLaunches return early.
						setDisabled(true);

						// getRating returns a float, so 3.0 goes to feedback while 3.5 and up go
						// to the store.
						if (ratingBar.getRating() <= 3) {
							showFeedbackDialog();
						} else {
							ActivityGuard.openStorePage(activity, packageName);
						}
					}
				});
		ratingDialogBuilder.setNegativeButton(negativeLabel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int accessCount = getAccessCount();
						// Postponing negates and doubles the count, pushing the launch threshold
						// further back. Example: a count of 5 with launches 5 becomes -10, and
						// showAfterLaunches then needs 15 more calls to reach 5 again.
						accessCount *= -2;
						setAccessCount(accessCount);
					}
				});
		ratingDialogBuilder.setNeutralButton(neutralLabel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral choice disables the prompt without opening anything.
						setDisabled(true);
					}
				});
		ratingDialog = ratingDialogBuilder.create();
	}
	
	private void showFeedbackDialog() {
		final AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(activity);
		feedbackDialogBuilder.setTitle(feedbackTitle);
		feedbackDialogBuilder.setMessage(feedbackMessage);
		feedbackDialogBuilder.setPositiveButton(feedbackPositiveLabel,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds a plain-text send intent addressed to feedbackEmail with an empty subject
				// and body, shown through a chooser so the user picks the mail app.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { feedbackEmail });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				
				activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});
		feedbackDialogBuilder.setNegativeButton(feedbackNegativeLabel,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		feedbackDialog = feedbackDialogBuilder.create();
		feedbackDialog.show();
	}

	public RateDialog setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public RateDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * commit writes synchronously, so the new count is stored before the dialog appears.
	 */
	private void setAccessCount(int count) {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(),
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rateDialogNumberOfAccess", count);
		editor.commit();
	}

	public RateDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	public RateDialog setPositiveLabel(String positiveLabel) {
		this.positiveLabel = positiveLabel;
		return this;
	}

	public RateDialog setNegativeLabel(String negativeLabel) {
		this.negativeLabel = negativeLabel;
		return this;
	}

	public RateDialog setNeutralLabel(String neutralLabel) {
		this.neutralLabel = neutralLabel;
		return this;
	}
	
	public RateDialog setFeedbackTitle(String feedbackTitle) {
		this.feedbackTitle = feedbackTitle;
		return this;
	}
	
	public RateDialog setFeedbackPositiveLabel(String feedbackPositiveLabel) {
		this.feedbackPositiveLabel = feedbackPositiveLabel;
		return this;
	}
	
	public RateDialog setFeedbackNegativeLabel(String feedbackNegativeLabel) {
		this.feedbackNegativeLabel = feedbackNegativeLabel;
		return this;
	}
	
	public RateDialog setFeedbackEmail(String feedbackEmail) {
		this.feedbackEmail = feedbackEmail;
		return this;
	}
	
	public RateDialog setFeedbackMessage(String feedbackMessage) {
		this.feedbackMessage = feedbackMessage;
		return this;
	}

	/**
	 * Counts each call and shows the prompt once the count reaches launches. It keeps showing on
	 * every later call until the user disables or postpones it.
	 */
	public void showAfterLaunches(int launches) {

		if (isDisabled())
			return;

		// The count is incremented and stored before the comparison, so calls that show the dialog
		// are counted too.
		int accessCount = getAccessCount();
		accessCount++;
		setAccessCount(accessCount);
		if (accessCount >= launches) {
			show();
		}
	}

	public void show() {

		// show checks the flag itself, so a direct call skips the launch count but still respects
		// the disabled state.
		if (isDisabled())
			return;

		buildRatingDialog();
		ratingDialog.show();
	}

	private int getAccessCount() {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(),
				Activity.MODE_PRIVATE);
		// Missing values default to 0 launches and not disabled, so a fresh install starts
		// counting from zero.
		return settings.getInt("rateDialogNumberOfAccess", 0);
	}

	private boolean isDisabled() {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(),
				Activity.MODE_PRIVATE);
		return settings.getBoolean("rateDialogDisabled", false);
	}

	private void setDisabled(boolean disabled) {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(),
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rateDialogDisabled", disabled);
		editor.commit();
	}
}
