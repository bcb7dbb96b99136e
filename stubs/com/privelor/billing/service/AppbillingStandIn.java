// Stand-in for Nexway's billing service (bound through the action
// "com.privelor.billing.service.IAppbillingService"), not the real service: billing is supported,
// its products are not purchased until a test's own call buy() buys one, and each call is logged
// under "NexwayBilling".
// Bundle keys, as AppbillingHelper reads them: RESPONSE_CODE (0 = ok), ITEM_ID_LIST (the products),
// PURCHASED_ITEM_LIST (those purchased), PURCHASE_INTENT (the purchase screen), PRODUCT_ID.
package com.privelor.billing.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class AppbillingStandIn extends IAppbillingService.Stub {
	private static final String TAG = "NexwayBilling";

	private final ArrayList<String> products = new ArrayList<String>();
	private final ArrayList<String> purchased = new ArrayList<String>();

	// The purchase screen's pending intent is made in this context
	private final Context context;

	public AppbillingStandIn(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String sku) {
		Log.i(TAG, "addProduct " + sku);
		products.add(sku);
	}

	/** The purchase screen's answer when the user buys sku: it is purchased from now on. */
	public synchronized Intent buy(String sku) {
		Log.i(TAG, "buy " + sku);
		purchased.add(sku);
		Intent data = new Intent();
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("PRODUCT_ID", sku);
		return data;
	}

	@Override
	public synchronized Bundle getInventory(String version, String packageName, Bundle skus, String type, String pageToken) {
		Log.i(TAG, "getInventory " + type + " -> " + purchased);
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(products));
		result.putStringArrayList("PURCHASED_ITEM_LIST", new ArrayList<String>(purchased));
		return result;
	}

	@Override
	public synchronized Bundle getPurchaseIntent(String version, String packageName, String sku, String type, String extraData1, String extraData2) {
		Log.i(TAG, "getPurchaseIntent " + sku);
		Intent screen = new Intent("com.privelor.billing.PURCHASE", Uri.fromParts("sku", sku, null));
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public boolean isBillingSupported(int version, String packageName, String type, String extraData1, String extraData2) {
		Log.i(TAG, "isBillingSupported " + type + " -> true");
		return true;
	}
}
