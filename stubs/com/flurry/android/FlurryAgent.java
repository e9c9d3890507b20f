/*
 * Stand-in for the Flurry analytics agent (not served by any registry): it only logs what the app
 * reports and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context) {
        Log.d(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.w(TAG, errorId + ": " + message, error);
    }

    public static void logEvent(String eventName) {
        Log.d(TAG, "event " + eventName);
    }
}
