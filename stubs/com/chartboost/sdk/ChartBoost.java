// Stand-in for the ChartBoost SDK, not the real library: logs each call, shows nothing.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class ChartBoost {
	private static final ChartBoost shared = new ChartBoost();

	public static ChartBoost getSharedChartBoost(Context c) {
		Log.i("ChartBoost", "getSharedChartBoost");
		return shared;
	}

	public void setAppId(String id) { Log.i("ChartBoost", "setAppId " + id); }

	public void setAppSignature(String s) { Log.i("ChartBoost", "setAppSignature " + s); }

	public void install() { Log.i("ChartBoost", "install"); }

	public void showInterstitial() { Log.i("ChartBoost", "showInterstitial"); }
}
