/*
 * Implements the shop interface on the Play Store in-app billing service, API version 3, bound
 * through AIDL. Callers register items as integer ids mapped to store SKUs with a consumable flag,
 * and those maps turn service replies back into ids. onCreate binds the service and records the
 * package name, but mService stays null until the connection callback fires, so buying, querying
 * and restoring need the connection first. Price queries and consumption run on new threads and
 * call back on those threads, while restoring runs on the caller's thread and feeds each owned
 * purchase through processPurchaseResult.
 */
package com.prinenor.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.android.vending.billing.IInAppBillingService;
import com.prinenor.engine.BulkyEngineActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayShopManager implements IInAppShop {
	/**
	 * Set and cleared only by the connection callbacks below; it is null before binding completes
	 * and after a disconnection.
	 */
	private IInAppBillingService mService;
	
	/**
	 * Written by the price-query thread and holds the last getSkuDetails response.
	 */
	Bundle skuDetails;
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	private String packageName;
	
	/**
	 * Maps item id to SKU; the ids are whatever callers pass to addItem.
	 */
	private SparseArray<String> items = new SparseArray<String>();
	/**
	 * Maps item id to consumable flag; an id that was never added reads as false.
	 */
	private SparseBooleanArray isConsumable = new SparseBooleanArray();
	
	@Override
	public void addItem(int id, String productAltId, boolean consumable) {
		// Re-creates either map if it is null. Adding an id that already exists replaces its SKU
		// and flag.
		if ( items == null ) {
			items = new SparseArray<String>();
		}
		items.put(id, productAltId);
		
		if ( isConsumable == null ) {
			isConsumable = new SparseBooleanArray();
		}
		isConsumable.put(id, consumable);
	}

	@Override
	public void buyItem(Activity activity, int itemId, int requestCode) {
		
		// An id that was never registered gives a null SKU.
		String sku = items.get(itemId);
		Bundle buyIntentBundle = null;
		
		try {
			// Asks for a pending purchase intent for an in-app product, with a null developer
			// payload.
			buyIntentBundle = mService.getBuyIntent(3, packageName, sku, "inapp", null);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The purchase result returns to the activity's onActivityResult under
			// BulkyEngineActivity.REQUEST_BUY_ITEM, whatever requestCode was passed.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BulkyEngineActivity.REQUEST_BUY_ITEM, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any failure, including a null service or a missing BUY_INTENT, is only printed, and
			// no callback is made.
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleActivityResult(Activity activity, int reqCode, int resCode, Intent data) {
		
		// Handles nothing here and returns false.
		return false;
	}
	
	@Override
	public void fetchInAppsInfos(IInAppCallback cb) {
		final IInAppCallback callback = cb;
		// Collects every registered SKU into the query list and skips null entries.
		final ArrayList<String> skuss = new ArrayList<String>();
		
		//fill sku lis
		for (int i = 0; i < items.size(); i++) {
			
			int key = items.keyAt(i);
			
			String sku = items.get(key);
			
			if ( sku != null ) {
				skuss.add(sku);
			}
		}
		final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuss);

		// The service call blocks, so it runs on a new thread, and the callback is invoked on that
		// thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					skuDetails = mService.getSkuDetails(3,
							packageName, "inapp", querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");
					// 0 is the billing service's OK code; any other code produces no callback.
					if (response == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						List<String> purchasedItemsSkuList = new ArrayList<String>();
						// Each product adds five entries in a row to the flat array: the item id
						// as a string (-1 if not registered), the SKU, the formatted price, a
						// price amount and the title. Example: two products give ten entries, at
						// indices 0–4 and 5–9.
						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							purchasedItemsSkuList.add(Integer.toString(getKey(sku)));
							purchasedItemsSkuList.add(sku);
							String price = object.getString("price");
							purchasedItemsSkuList.add(price);
							Pattern extractPriceAmount = Pattern.compile("price:\\s.*?([\\d\\s\\.]+)\\s\\w+");
							Matcher m = extractPriceAmount.matcher(price);
							if ( m.find() ) {
								purchasedItemsSkuList.add(Float.toString(0.0f));
							} else {
								purchasedItemsSkuList.add(Float.toString(0.0f));
							}
							purchasedItemsSkuList.add(object.getString("title"));
						}
						Object[] purchasedItems = purchasedItemsSkuList.toArray();
						callback.onInAppItemInfoRetrieved(purchasedItems);
					}
				} catch (Exception e) {
					// A JSON or service error is printed, and the callback is not called.
					e.printStackTrace();
				}
			}
		}).start();

	}
	
	public SparseArray<String> getItems() {
		return items;
	}
	
	/**
	 * Searches the values in order and returns the first matching id, or -1 when the SKU is not
	 * registered.
	 */
	public int getKey(String sku) {
		
		int key = -1;
		
		for(int i = 0; i < items.size(); i++) {
			
			if ( items.valueAt(i) != null && items.valueAt(i).equals(sku) ) {
				
				key = items.keyAt(i);
				break;
			}
		}
		return key;
	}
	
	@Override
	public void processPurchaseResult(Intent data, IInAppCallback cb) {
		final IInAppCallback callback = cb;
		// Reads the purchase JSON and the signature from the extras of the billing result intent.
		final String purchaseData  = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		try {
			JSONObject jo;
			jo = new JSONObject(purchaseData);
			
			final String sku = jo.getString("productId");
			final String token = jo.getString("purchaseToken");
			
			// A purchase whose SKU was never registered through addItem maps to -1 and is ignored.
			final int itemId = getKey(sku);
			
			if ( itemId != -1 ) {
				// A consumable is consumed on a new thread and reported only when consumption
				// returns 0. A non-consumable is reported at once on the caller's thread.
				if ( isConsumable.get(itemId) ) {
					new Thread(new Runnable() {
						public void run() {
							try {
								int response = mService.consumePurchase(3, packageName, token);
								
								if ( response == 0) {
									callback.onInAppItemPurchased(itemId);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					callback.onInAppItemPurchased(itemId);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void restoreItems(IInAppCallback callback) {
		restoreItems(callback, null);
	}
	
	/**
	 * Handles one page of owned purchases, then calls itself again with the continuation token
	 * until the service returns none.
	 */
	public void restoreItems(IInAppCallback callback, String continuationToken) {
		Bundle ownedItems;
		try {
			ownedItems = mService.getPurchases(3, packageName, "inapp", continuationToken);
		
			int response = ownedItems.getInt("RESPONSE_CODE");
			if ( response == 0 ) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
				// Each owned purchase is repackaged into an Intent carrying the same extras as a
				// buy result, so a restore goes through the same consuming and reporting path as a
				// new purchase.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
				    // The signature list may be absent, and then each signature passed on is null.
				    String signature = (signatureList == null ? null : signatureList.get(i));
				    String sku = ownedSkus.get(i);
				    
				    Intent data = new Intent();
				    data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
				    data.putExtra("INAPP_DATA_SIGNATURE", signature);
				    processPurchaseResult(data, callback);
				}
				
				// if continuationToken != null, call getPurchases again
				// and pass in the token to retrieve more items
				if (continuationToken != null) {
				  restoreItems(callback, continuationToken);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public String getStoreName() {
		
		// Fixed identifier for this store.
		return "GOOGLE_PLAY";
	}
	
	@Override
	public void onCreate(Activity activity) {
		// Binding with BIND_AUTO_CREATE is asynchronous; mService is set later in mServiceConn.
		activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"),
				   			 mServiceConn,
				   			 Context.BIND_AUTO_CREATE);
		packageName = activity.getPackageName();
	}
	@Override
	public void onDestroy(Activity activity) {
		// mServiceConn is set when the object is created and never reassigned; this unbind pairs
		// with the bind in onCreate.
		if ( mServiceConn != null ) {
		   activity.unbindService(mServiceConn);
		}
	}
	
	/**
	 * This lifecycle hook, like onNewIntent, onStart and onResume below, does nothing for this
	 * store.
	 */
	@Override
	public void onPause(Activity activity) {		
		
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		
	}
	
	@Override
	public void onStart(Activity activity) {
		
	}

	@Override
	public void onResume(Activity activity) {
		
	}
	
}
