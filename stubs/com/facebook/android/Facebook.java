// Stand-in for Facebook's Facebook session, not the real library: a local session flag; logs each call.
package com.facebook.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	boolean valid;

	public boolean isSessionValid() {
		Log.i("Facebook", "isSessionValid " + valid);
		return valid;
	}

	public void logout(Context c) throws MalformedURLException, IOException {
		Log.i("Facebook", "logout");
		valid = false;
	}

	public void authorizeCallback(int request, int result, Intent data) {
		Log.i("Facebook", "authorizeCallback " + request + " " + result);
	}

	public void extendAccessTokenIfNeeded(Context c, SessionEvents.AuthListener l) {
		Log.i("Facebook", "extendAccessTokenIfNeeded");
	}
}
