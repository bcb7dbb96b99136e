// Stand-in for Facebook's FacebookConnector, not the real library: login succeeds at once; posts are only logged.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;

public class FacebookConnector {
	private final Facebook facebook = new Facebook();

	public FacebookConnector(String appId, Activity a, Context c, String[] permissions) {
		Log.i("Facebook", "FacebookConnector " + appId);
	}

	public Facebook getFacebook() { return facebook; }

	/**
	 * Unlike the SDK, no dialog opens, and listeners hear of success before this call returns.
	 */
	public void login() {
		Log.i("Facebook", "login");
		facebook.valid = true;
		SessionEvents.onLoginSuccess();
	}

	public void postMessageOnWall(String s1, String s2, String name, String caption, String picture, String link,
			String description, String s8, String s9, String s10) {
		Log.i("Facebook", "postMessageOnWall " + name + " " + caption + " " + picture + " " + link + " " + description);
	}

	public void postPictureOnWall(File f, String caption) { Log.i("Facebook", "postPictureOnWall " + f + " " + caption); }
}
