/*
 * Checks whether the app holds the usage-stats app op and can prompt the user to open the usage
 * access settings screen. Before Lollipop the op does not exist, so hasUsageAccess reports true
 * and showUsageAccessDialog returns null. The dialog's OK button opens the settings screen when
 * some activity handles that intent, and otherwise shows a second message dialog.
 */
package com.torteria.blokker.helpers;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.torteria.blokker.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsageAccessUtils {
	public static boolean hasUsageAccess(Context context) {
		boolean isGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop access counts as denied until the check succeeds, so any exception
			// below leaves the result false.
			isGranted = false;
			try {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
				AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
				// Only MODE_ALLOWED counts; other modes, such as MODE_DEFAULT, are treated as not
				// granted.
				isGranted = (mode == AppOpsManager.MODE_ALLOWED);

			} catch (Throwable ignored) {
			}
		}
		return isGranted;
	}

	public static Dialog showUsageAccessDialog(final FragmentActivity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}
		String message = activity.getString(R.string.secure_lollipop);
		Dialog dialog = DialogUtils.showOkDialog(activity, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				if (IntentUtils.isIntentAvailable(activity, intent)) {
					activity.startActivity(intent);
				} else {
					String messageText = activity.getString(R.string.no_usage_access_message);
					DialogUtils.showMessageDialog(activity, messageText);
				}
			}
		});
		// Null when DialogUtils skipped the dialog because the activity was finishing or
		// destroyed.
		return dialog;
	}
}
