// Stand-in for Facebook's SessionEvents, not the real library: keeps the auth listeners and tells them of a login.
package com.facebook.android;

import android.util.Log;

import java.util.ArrayList;

public class SessionEvents {
	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	private static final ArrayList<AuthListener> listeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener l) {
		Log.i("Facebook", "addAuthListener");
		listeners.add(l);
	}

	static void onLoginSuccess() {
		for (AuthListener l : new ArrayList<AuthListener>(listeners))
			l.onAuthSucceed();
	}
}
