package com.at;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's parameters for each hit, read once: unique id, model, OS version, language and
 * screen size in pixels.
 */
public class ATPhoneInformation {

	private static final String PREFS = "com.at";
	private static final String PREF_UID = "uid";

	private final String uniqueId;
	private final String params;

	public ATPhoneInformation(final Context context) {
		// A random id, made on first use and kept in the app's preferences, so it lasts until the
		// app's data is cleared.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uid = prefs.getString(PREF_UID, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_UID, uid).commit();
		}
		uniqueId = uid;
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		params = "&uid=" + uniqueId
				+ "&model=" + URLEncoder.encode(Build.MODEL)
				+ "&os=" + URLEncoder.encode("android " + Build.VERSION.RELEASE)
				+ "&lang=" + URLEncoder.encode(Locale.getDefault().getLanguage())
				+ "&screen=" + metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * The parameters as "&key=value" pairs, e.g. "&model=Nexus+S".
	 */
	@Override
	public String toString() {
		return params;
	}
}
