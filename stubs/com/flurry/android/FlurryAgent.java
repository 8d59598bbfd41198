package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK: the app's calls are accepted and nothing is sent.
 */
public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void logEvent(String eventId) {
	}

	public static void onEndSession(Context context) {
	}
}
