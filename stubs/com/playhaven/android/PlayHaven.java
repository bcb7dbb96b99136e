// Stand-in for PlayHaven's SDK entry point, not the real library: logs its call.
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

public class PlayHaven {
	public static void configure(Context c, String token, String secret) throws PlayHavenException {
		Log.i("PlayHaven", "configure " + token);
	}
}
