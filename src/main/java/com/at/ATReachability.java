package com.at;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network is reachable, and how, from the ConnectivityManager.
 */
public class ATReachability {

	public static enum NetworkStatus {
		NotReachable, ReachableViaWiFi, ReachableViaWWAN
	}

	private final ConnectivityManager connectivity;

	public ATReachability(final Context context) {
		connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Any connected network other than Wi-Fi counts as WWAN.
	 */
	public NetworkStatus currentReachbilityStatus() {
		final NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetworkStatus.NotReachable;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkStatus.ReachableViaWiFi;
		}
		return NetworkStatus.ReachableViaWWAN;
	}
}
