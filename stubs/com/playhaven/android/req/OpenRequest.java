// Stand-in for PlayHaven's OpenRequest, not the real library: logs the send, sends nothing.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

public class OpenRequest {
	public void send(Context c) { Log.i("PlayHaven", "OpenRequest.send"); }
}
