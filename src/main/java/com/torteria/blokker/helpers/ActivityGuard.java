package com.torteria.blokker.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ActivityGuard {

	/**
	 * A tap that follows the last recorded interaction within this many milliseconds is taken as
	 * a repeat and refused.
	 */
	private static final long REPEAT_INTERVAL = 100L;
	private static long lastInteraction = 0L;

	/**
	 * True while the activity is neither finishing nor destroyed.
	 */
	public static boolean isAlive(Activity activity) {
		return !activity.isFinishing()
				&& !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
	}

	public static boolean isActive(Activity activity) {
		return isAlive(activity);
	}

	public static boolean isAllowed(Activity activity) {
		return isAlive(activity) && checkInteraction(activity);
	}

	public static synchronized void notifyInteraction(Context context) {
		lastInteraction = SystemClock.elapsedRealtime();
	}

	/**
	 * Records this interaction; false when it repeats the last one within REPEAT_INTERVAL.
	 */
	public static synchronized boolean checkInteraction(Context context) {
		long now = SystemClock.elapsedRealtime();
		boolean allowed = lastInteraction == 0L || now - lastInteraction >= REPEAT_INTERVAL;
		lastInteraction = now;
		return allowed;
	}

	public static synchronized void onAppClosed(Context context) {
		lastInteraction = 0L;
	}

	public static void hideKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	public static void openLink(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the store app on the package's page, or the store's web page when no store app handles
	 * it.
	 */
	public static void openStorePage(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (!IntentUtils.isIntentAvailable(context, intent)) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		context.startActivity(intent);
	}

	/**
	 * Sends whatever app is in front to the home screen.
	 */
	public static void lockActivity(Context context) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(home);
	}

	/**
	 * Rebuilds the screen, so its views follow a newly set locale.
	 */
	public static void restart(Activity activity) {
		activity.recreate();
	}
}
