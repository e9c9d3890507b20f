/*
 * Keeps the stored prevent-uninstall preference in step with this app's device-admin status: the
 * system's enable callback sets it true and the disable callback sets it false.
 */
package com.torteria.blokker.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.torteria.blokker.AppPreferences;

public class BlokkerDeviceAdminReceiver extends DeviceAdminReceiver {

	public BlokkerDeviceAdminReceiver() {
		
	}
	
	@Override
	public void onEnabled(Context context, Intent intent) {		
		super.onEnabled(context, intent);
		final AppPreferences pref = new AppPreferences(context);
		pref.setPreventUninstall(true);
	}
	
	@Override
	public void onDisabled(Context context, Intent intent) {		
		super.onDisabled(context, intent);
		final AppPreferences pref = new AppPreferences(context);
		pref.setPreventUninstall(false);
	}
}
