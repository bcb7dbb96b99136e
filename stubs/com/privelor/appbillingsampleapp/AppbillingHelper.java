// Stand-in for Nexway's billing helper library, not the real library: a working replacement over
// the billing service's AIDL IAppbillingService. It binds to the service (the AIDL's descriptor as
// action), asks isBillingSupported, reads the inventory off the UI thread, starts the purchase
// screen and turns its result into a message (code 0 for a purchase made).
// Bundle keys, as the service answers: RESPONSE_CODE (0 = ok), ITEM_ID_LIST (the products),
// PURCHASED_ITEM_LIST (those purchased), PURCHASE_INTENT (the purchase screen).
package com.privelor.appbillingsampleapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.privelor.billing.service.IAppbillingService;

import java.util.ArrayList;

public class AppbillingHelper {
	private static final String API_VERSION = "3";
	private static final String TYPE = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(AppMessage msg);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(AppMessage msg, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(AppMessage msg, PurchaseResponse purchaseRes);
	}

	private final Context context;
	private volatile IAppbillingService service;
	private ServiceConnection connection;
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public AppbillingHelper(Context context) {
		this.context = context;
	}

	public void startBillingService(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IAppbillingService.Stub.asInterface(binder);
				AppMessage msg;
				try {
					if (service.isBillingSupported(3, context.getPackageName(), TYPE, null, null)) {
						msg = new AppMessage(0, "Billing supported");
					} else {
						msg = new AppMessage(3, "Billing not supported");
					}
				} catch (RemoteException e) {
					msg = new AppMessage(6, "Billing check failed: " + e);
				}
				listener.onIabSetupFinished(msg);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent bind = new Intent("com.privelor.billing.service.IAppbillingService");
		if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new AppMessage(3, "Billing service not found"));
		}
	}

	public void queryInventoryAsync(final Bundle skus, final QueryInventoryFinishedListener listener) {
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				AppMessage msg;
				Inventory inventory = null;
				try {
					Bundle answer = service.getInventory(API_VERSION, context.getPackageName(), skus, TYPE, null);
					int code = answer.getInt("RESPONSE_CODE");
					if (code == 0) {
						ArrayList<String> purchased = answer.getStringArrayList("PURCHASED_ITEM_LIST");
						ArrayList<Product> products = new ArrayList<Product>();
						for (String sku : answer.getStringArrayList("ITEM_ID_LIST")) {
							products.add(new Product(sku, purchased.contains(sku)));
						}
						inventory = new Inventory(products);
						msg = new AppMessage(0, "Inventory read");
					} else {
						msg = new AppMessage(code, "Inventory not read: " + code);
					}
				} catch (Exception e) {
					// RemoteException, or no service bound
					msg = new AppMessage(6, "Inventory not read: " + e);
				}
				final AppMessage result = msg;
				final Inventory resultInventory = inventory;
				mainThread.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, resultInventory);
					}
				});
			}
		}).start();
	}

	public void purchaseItem(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle answer = service.getPurchaseIntent(API_VERSION, activity.getPackageName(), sku, TYPE, extraData, null);
			int code = answer.getInt("RESPONSE_CODE");
			if (code != 0) {
				listener.onIabPurchaseFinished(new AppMessage(code, "No purchase screen for " + sku + ": " + code), null);
				return;
			}
			PendingIntent screen = answer.getParcelable("PURCHASE_INTENT");
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// RemoteException, SendIntentException, or no service bound
			purchaseListener = null;
			listener.onIabPurchaseFinished(new AppMessage(6, "Purchase of " + sku + " not started: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// 1: canceled by the user
		int code = (resultCode == Activity.RESULT_OK && data != null) ? data.getIntExtra("RESPONSE_CODE", 6) : 1;
		if (code == 0) {
			listener.onIabPurchaseFinished(new AppMessage(0, "Purchase made"), new PurchaseResponse());
		} else {
			listener.onIabPurchaseFinished(new AppMessage(code, "Purchase not made: " + code), null);
		}
		return true;
	}

	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}
}
