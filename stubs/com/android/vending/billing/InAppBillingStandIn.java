// Stand-in for Google Play's in-app billing service (bound through
// "com.android.vending.billing.InAppBillingService.BIND"), not the real service: it knows the
// products it is given, owns nothing until a test's own call buy() buys one, and logs each call
// under "GooglePlayBilling".
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	private static final String TAG = "GooglePlayBilling";

	private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
	// purchase token -> sku of each owned product
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private int purchases = 0;

	// The purchase screen's pending intent is made in this context
	private final Context context;

	public InAppBillingStandIn(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String sku, String price, String title) {
		Log.i(TAG, "addProduct " + sku + " " + price + " " + title);
		products.put(sku, new String[] { price, title });
	}

	/** The purchase screen's answer when the user buys sku: it is owned from now on. */
	public synchronized Intent buy(String sku) {
		String token = "token" + (++purchases);
		Log.i(TAG, "buy " + sku + " -> " + token);
		owned.put(token, sku);
		Intent data = new Intent();
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token));
		// The signature is empty here, where the real service signs the purchase data.
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return data;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		Log.i(TAG, "getSkuDetails " + skus);
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			String[] product = products.get(sku);
			if (product != null) {
				details.add(json("productId", sku, "price", product[0], "title", product[1]));
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i(TAG, "getBuyIntent " + sku);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE", Uri.fromParts("sku", sku, null));
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Log.i(TAG, "getPurchases " + owned.values());
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String> purchase : owned.entrySet()) {
			skus.add(purchase.getValue());
			data.add(purchaseData(purchase.getValue(), purchase.getKey()));
			signatures.add("");
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// 8: the item is not owned
		int response = owned.remove(purchaseToken) != null ? 0 : 8;
		Log.i(TAG, "consumePurchase " + purchaseToken + " -> " + response);
		return response;
	}

	/**
	 * Holds only productId and purchaseToken; the real service's data also has orderId,
	 * packageName, purchaseTime and purchaseState.
	 */
	private static String purchaseData(String sku, String token) {
		return json("productId", sku, "purchaseToken", token);
	}

	private static String json(String... namesAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return object.toString();
	}
}
