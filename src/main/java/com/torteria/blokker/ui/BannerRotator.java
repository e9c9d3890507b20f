/*
 * Fills a container with a plain front banner and, while rotation runs, swaps it every 10 seconds
 * with a back banner chosen by weight. start must run first: it picks the back banner, shows the
 * front one, and creates BillingHelper unless the user is ad-free. scheduleShow starts the
 * rotation after one second, stop cancels it, and release frees billing. backShown records which
 * banner is up, so each rotate shows the other one.
 */
package com.torteria.blokker.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.torteria.blokker.AppPreferences;
import com.torteria.blokker.R;
import com.torteria.blokker.helpers.ActivityGuard;
import com.torteria.blokker.helpers.BillingHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.distribution.EnumeratedDistribution;
import org.apache.commons.math3.util.Pair;

public class BannerRotator {
	
	public BannerRotator(Activity activity, int containerId, BannerClickListener listener) {
		this.activity = activity;
		this.containerId = containerId;
		this.listener = listener;
	}
	
	private final Activity activity;
	private final int containerId;
	private BannerClickListener listener;
	private BillingHelper billing;
	
	private BannerAd frontBanner;
	private BannerAd backBanner;
	private boolean backShown = false;
	
	private final Handler handler = new Handler();
	/**
	 * scheduled and stopped let stop and onFinish act only on a rotation that has started and not
	 * yet ended.
	 */
	private final AtomicBoolean scheduled = new AtomicBoolean(false);
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	
	/**
	 * Integer.MAX_VALUE milliseconds is about 24.8 days, so onFinish comes only after that long a
	 * run. The 10000 ms interval sets the rotation period, and CountDownTimer ticks once as soon
	 * as it starts.
	 */
	private final CountDownTimer timer = new CountDownTimer(Integer.MAX_VALUE, 10000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			rotate();
		}
		
		@Override
		public void onFinish() {
			// When the timer ends, the front banner is restored so the container is not left
			// showing the back banner.
			if (scheduled.get() && !stopped.get()) {
				stopped.set(true);
				if (backShown) {
					showFrontBanner(true);
				}
			}
		}
	};
	
	public void start() {
		
		final BannerAd banner1 = new BannerAd();
		banner1.layoutRes = R.layout.fragment_banner_back_1;
		banner1.targetUrl = activity.getString(R.string.banner_1_target);
		banner1.eventName = activity.getString(R.string.banner_1_event_name);
		banner1.action = 1;
		// Integer.parseInt throws if the resource string is not a whole number.
		banner1.weight = Integer.parseInt(activity.getString(R.string.banner_1_weight));
		banner1.listener = listener;
		
		final BannerAd[] banners = new BannerAd[] {
				banner1
		};
		
		final ArrayList<Pair<BannerAd, Double>> pmfFactors = new ArrayList<Pair<BannerAd, Double>>();
		for (BannerAd banner : banners) {
			pmfFactors.add(new Pair<BannerAd, Double>(banner, banner.weight));
		}
		
		// The distribution normalizes the weights, so a single candidate is always the one
		// sampled. A negative weight or a zero total makes the constructor throw.
		final EnumeratedDistribution<BannerAd> dist = new EnumeratedDistribution<BannerAd>(pmfFactors);
		this.backBanner = dist.sample();
		
		// The front banner has no target URL, so createView attaches no click handlers to it.
		this.frontBanner = new BannerAd();
		this.frontBanner.layoutRes = R.layout.fragment_banner_front;
		this.frontBanner.targetUrl = null;
		this.frontBanner.eventName = null;
		this.frontBanner.action = 0;
		this.frontBanner.weight = 0;
		this.showFrontBanner(false);
		
		// billing stays null for ad-free users. BannerAd and release both allow for that.
		final AppPreferences prefs = new AppPreferences(activity);
		if (!prefs.isAdFree()) {
			billing = new BillingHelper(activity);
		}
	}
	
	public void scheduleShow() {
		try {
			final AppPreferences prefs = new AppPreferences(activity);
			if (!prefs.isAdFree()) {
				// Ad-free users never get a rotation. For everyone else, the one-second delay is
				// the only wait before the first tick switches to the back banner.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						scheduled.set(true);
						stopped.set(false);
						timer.start();
					}
				}, 1000);
			}
		} catch (Throwable e) {}
	}
	
	public void stop() {
		// A rotation still waiting for its start is dropped too.
		handler.removeCallbacksAndMessages(null);
		if (scheduled.get() && !stopped.get()) {
			stopped.set(true);
			timer.cancel();
		}
	}
	
	public void release() {
		if (billing != null) {
			billing.release();
		}
	}
	
	private void showFrontBanner(boolean animate) {
		
		if (!ActivityGuard.isActive(activity))
			return;
		
		// backShown is set before the view is built, so even a failure inside the try still flips
		// the next rotation's choice.
		backShown = false;
		
		try {
			final FrameLayout layout = (FrameLayout)this.activity.findViewById(this.containerId);
			final View view = frontBanner.createView(this.activity, this.billing);
			// Removing the old views first keeps exactly one banner in the container.
			layout.removeAllViews();
			layout.addView(view);
			
			if (animate) {
				final Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.fade_in);
				animation.setStartOffset(0);
				view.startAnimation(animation);
			}
		} catch (Throwable e) {
			
		}
	}
	
	private void showBackBanner(boolean animate) {
		
		if (!ActivityGuard.isActive(activity))
			return;
		
		backShown = true;
		
		try {
			final FrameLayout layout = (FrameLayout)activity.findViewById(containerId);
			final View view = backBanner.createView(activity, billing);
			layout.removeAllViews();
			layout.addView(view);
			
			if (animate) {
				final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
				animation.setStartOffset(0);
				view.startAnimation(animation);
			}
		} catch (Throwable e) {
			
		}
	}
	
	private void rotate() {
		if (backShown) {
			this.showFrontBanner(true);
		} else {
			this.showBackBanner(true);
		}
	}
}
