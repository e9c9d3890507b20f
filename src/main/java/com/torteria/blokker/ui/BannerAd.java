/*
 * Holds one banner's settings and builds its view. The layout is inflated without a parent, and
 * click handling is wired only when targetUrl is non-empty, so a banner without a target does
 * nothing when tapped. Clicking the whole view opens the target as a link (action 1) or as a store
 * page (action 2); any other action does nothing.
 */
package com.torteria.blokker.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.torteria.blokker.R;
import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.BillingHelper;
import com.flurry.android.FlurryAgent;

public class BannerAd {

	public int layoutRes;
	public String targetUrl;
	public int action;
	public String eventName;
	public double weight;
	public BannerClickListener listener;
	
	public View createView(final Activity activity, final BillingHelper billing) {
		
		final LayoutInflater inflater = LayoutInflater.from(activity);
		final View view = inflater.inflate(layoutRes, null);
		
		if (!TextUtils.isEmpty(targetUrl)) {
		
			View closeView = view.findViewById(R.id.image_view_fragment_banner_close);
			// Not every banner layout has a close button. When one is present, it starts the
			// ad-free purchase, provided the activity is still active and billing exists.
			if (closeView != null) {
				closeView.setOnClickListener(new View.OnClickListener() {
										
					@Override
					public void onClick(View v) {
						if (!ActivityGuard.isActive(activity))
							return;
						if (billing == null)
							return;
						billing.purchaseAdFree();					
					}
				});
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!ActivityGuard.isActive(activity))
						return;
					if (action == 1) {
						try {
							// The inner catch keeps a failing listener from blocking the link. The
							// event is logged only if opening the target does not throw.
							try {
								if (listener != null)
									listener.onBannerClick(BannerAd.this);
							} catch (Throwable e) {}
							ActivityGuard.openLink(activity, targetUrl);
							if (!TextUtils.isEmpty(eventName)) {
								FlurryAgent.logEvent(eventName);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					} else if (action == 2) {
						try {
							try {
								if (listener != null)
									listener.onBannerClick(BannerAd.this);
							} catch (Throwable e) {}
							ActivityGuard.openStorePage(activity, targetUrl);
							if (!TextUtils.isEmpty(eventName)) {
								FlurryAgent.logEvent(eventName);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		return view;
	}
}
