// Stand-in for PlayHaven's FullScreen content screen, not the real library: an empty activity.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FullScreen extends Activity {
	public static Intent createIntent(Context c, String contentId) {
		Log.i("PlayHaven", "FullScreen.createIntent " + contentId);
		return new Intent(c, FullScreen.class).putExtra("content", contentId);
	}
}
