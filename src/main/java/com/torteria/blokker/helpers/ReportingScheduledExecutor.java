/*
 * A scheduled thread pool that wraps repeating tasks so an exception they throw is reported to
 * Flurry instead of escaping. Only scheduleAtFixedRate and scheduleWithFixedDelay wrap their task;
 * one-shot schedule and execute pass it through unchanged. Since the wrapper swallows the
 * exception, a failing periodic task keeps running on schedule, where an unwrapped one would have
 * its later runs suppressed.
 */
package com.torteria.blokker.helpers;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ReportingScheduledExecutor extends ScheduledThreadPoolExecutor {
	private Context context;

	public ReportingScheduledExecutor(Context context, int corePoolSize, ThreadFactory threadFactory) {
		super(corePoolSize, threadFactory);
		this.context = context;
	}

	@Override
	public ScheduledFuture scheduleAtFixedRate(Runnable command, long initialDelay, long period,
	                                           TimeUnit unit) {
		return super.scheduleAtFixedRate(new ReportingRunnable(command), initialDelay, period, unit);
	}

	@Override
	public ScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
	                                              TimeUnit unit) {
		return super.scheduleWithFixedDelay(new ReportingRunnable(command), initialDelay, delay, unit);
	}

	private class ReportingRunnable implements Runnable {
		private Runnable runnable;

		public ReportingRunnable(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			try {
				this.runnable.run();
			} catch (Throwable t) {
				try {
					// A session is opened and closed around the report, and any failure while
					// reporting is ignored so it cannot end later runs.
					FlurryAgent.onStartSession(context);
					FlurryAgent.onError("FlurryScheduledExecutorServiceError", t.getMessage(), t);
					FlurryAgent.onEndSession(context);
				} catch (Throwable ignored) {
				}

			}
		}
	}
}
