/*
 * Builds and shows non-cancelable alert dialogs for an activity, skipping the dialog with a logged
 * warning when the activity is finishing or, from API 17, already destroyed. Each method returns
 * the shown dialog, or null when it was skipped, so callers must check for null. showOkDialog and
 * showMessageDialog delegate to showDialog with a fixed OK label, the latter with no listener. The
 * confirm and single-choice methods repeat the same guard with a second button and an item list.
 */
package com.torteria.blokker.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

/**
 * The log tag below is longer than Android's tag length limit, so that lint check is suppressed.
 */
@SuppressLint("LongLogTag")
public class DialogUtils {
	public static Dialog showDialog(Activity activity, String message, String positiveButtonText,
	                                       DialogInterface.OnClickListener okClickListener) {
		Dialog dialog = null;
		String tag = "com.torteria.blokker.utils.UIUtils";
		// A dialog attached to an activity window that is going away can fail to show, so these
		// checks come before building.
		if (activity.isFinishing()) {
			Log.w(tag, "Activity is finishing. Alert will not be shown.");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
			Log.w(tag, "Activity is destroyed. Alert will not be shown.");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message);
			// Back and outside taps do not close the dialog; only its buttons do.
			builder.setCancelable(false);
			builder.setPositiveButton(positiveButtonText, okClickListener);
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}

	public static Dialog showOkDialog(Activity activity, String message,
	                                         DialogInterface.OnClickListener okClickListener) {
		return showDialog(activity, message, "OK", okClickListener);
	}

	public static Dialog showMessageDialog(Activity activity, String message) {
		// With a null listener the OK button still appears and just dismisses the dialog.
		return showOkDialog(activity, message, null);
	}

	public static Dialog showConfirmDialog(Activity activity, String message,
	                                       String positiveButtonText, DialogInterface.OnClickListener okClickListener,
	                                       String negativeButtonText, DialogInterface.OnClickListener cancelClickListener) {
		Dialog dialog = null;
		String tag = "com.torteria.blokker.utils.UIUtils";
		if (activity.isFinishing()) {
			Log.w(tag, "Activity is finishing. Alert will not be shown.");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
			Log.w(tag, "Activity is destroyed. Alert will not be shown.");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(positiveButtonText, okClickListener);
			builder.setNegativeButton(negativeButtonText, cancelClickListener);
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}

	public static Dialog showSingleChoiceDialog(Activity activity, String title, String[] items,
	                                            int activeItem, DialogInterface.OnClickListener onClickListener, String positiveButtonText,
	                                            DialogInterface.OnClickListener okClickListener, String negativeButtonText,
	                                            DialogInterface.OnClickListener cancelClickListener) {
		Dialog dialog = null;
		String tag = "com.torteria.blokker.utils.UIUtils";
		if (activity.isFinishing()) {
			Log.w(tag, "Activity is finishing. Alert will not be shown.");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
			Log.w(tag, "Activity is destroyed. Alert will not be shown.");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setCancelable(false);
			// Picking an item calls onClickListener with its index without closing the dialog; an
			// activeItem of -1 preselects nothing.
			builder.setSingleChoiceItems(items, activeItem, onClickListener);
			builder.setPositiveButton(positiveButtonText, okClickListener);
			builder.setNegativeButton(negativeButtonText, cancelClickListener);
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}
}
