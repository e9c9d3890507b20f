/*
 * Wraps an in-app billing processor for one activity and records the ad-free purchase in app
 * preferences. The constructor builds the processor with the license key from resources and
 * registers this object as its handler. purchaseAdFree starts a purchase, the host activity must
 * forward its results to handleActivityResult, and release should be called when the activity is
 * done. The ad-free flag is set true on a new purchase and when restored history shows the product
 * owned; nothing here sets it back to false.
 */
package com.torteria.blokker.helpers;

import android.app.Activity;
import android.content.Intent;

import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class BillingHelper implements BillingProcessor.IBillingHandler {

	private BillingProcessor billingProcessor;
	private Activity activity;
	private AppPreferences settings;

	public BillingHelper(Activity activity) {
		this.activity = activity;
		this.settings = new AppPreferences(this.activity);
		String licenseKey = this.activity.getString(R.string.license_key);
		billingProcessor = new BillingProcessor(this.activity, licenseKey, this);
	}

	@Override
	public void onBillingInitialized() {

	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		if ("com.torteria.blokker.ad_free".equalsIgnoreCase(productId)) {
			settings.setAdFree(true);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		if (error != null) {
			error.printStackTrace();
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		if (billingProcessor.isPurchased("com.torteria.blokker.ad_free")) {
			settings.setAdFree(true);
		}
	}

	public void release() {
		if (billingProcessor != null) {
			billingProcessor.release();
		}
	}

	public void purchaseAdFree() {
		if (billingProcessor != null) {
			billingProcessor.purchase(this.activity, "com.torteria.blokker.ad_free");
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False when there is no processor or the processor does not claim the result, so the
		// activity should handle it itself.
		return billingProcessor != null && billingProcessor.handleActivityResult(requestCode, resultCode, data);
	}
}
