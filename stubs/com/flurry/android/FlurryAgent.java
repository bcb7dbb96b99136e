// Stand-in for Flurry's FlurryAgent, not the real library: logs each call, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	public static void onStartSession(Context c, String key) { Log.i("Flurry", "onStartSession " + key); }

	public static void onEndSession(Context c) { Log.i("Flurry", "onEndSession"); }

	public static void logEvent(String event) { Log.i("Flurry", "logEvent " + event); }

	public static void logEvent(String event, Map<String, String> params) {
		Log.i("Flurry", "logEvent " + event + " " + params);
	}
}
