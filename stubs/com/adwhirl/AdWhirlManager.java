// Stand-in for AdWhirl's AdWhirlManager, not the real library: logs its call.
package com.adwhirl;

import android.util.Log;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long ms) { Log.i("AdWhirl", "setConfigExpireTimeout " + ms); }
}
