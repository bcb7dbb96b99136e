/*
 * Lazily created singleton that wraps a third-party billing helper for five fixed item ids and one
 * full-game SKU. init must receive an activity that implements IInAppBuyable before buying or
 * checking the unlock. It starts the billing service and, once setup finishes, queries the
 * inventory and stores an "unlocked" flag in the app's shared preferences if the full-game SKU is
 * owned. Purchases start on the UI thread and report success to the activity, and isDemoUnlocked
 * reads the stored flag.
 */
package com.prinenor.service;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.privelor.appbillingsampleapp.AppMessage;
import com.privelor.appbillingsampleapp.AppbillingHelper;
import com.privelor.appbillingsampleapp.Inventory;
import com.privelor.appbillingsampleapp.Product;
import com.privelor.appbillingsampleapp.PurchaseResponse;

import java.util.ArrayList;

public class NexwayHelper {
	
	/**
	 * Request code used for every purchase started here.
	 */
	private final static int PURCHASE_CODE = 1001;
	
	protected Activity m_activity = null;
	
	private SparseArray<String> m_items;
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static NexwayHelper m_instance = null;
	
	AppbillingHelper m_Helper;
	
	protected String m_fullGameSKU = "com.prinenor.fortboyard.unlockfullgame";
	
	private boolean m_fullGame = false;
	
	public static NexwayHelper getInstance()
	{
		if ( m_instance == null ) {
			m_instance = new NexwayHelper();
		}
		return m_instance;
	}
	
	public void buyItem(final int itemId)
	{
		// purchaseItem runs on the UI thread. An id with no entry in m_items passes a null SKU.
		m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Helper.purchaseItem(m_activity, m_items.get(itemId), PURCHASE_CODE, new AppbillingHelper.OnIabPurchaseFinishedListener() {
						
					@Override
					public void onIabPurchaseFinished(AppMessage msg, PurchaseResponse purchaseRes) {
						
						// Code 0 means success. The activity is cast to IInAppBuyable, so the
						// activity given to init has to implement it.
						if (msg.getCode() == 0) {
							((IInAppBuyable)(m_activity)).onInAppItemPurchased(itemId);
						} else {
							Log.e("BulkyLog", msg.getMessage());
						}
						
					}				
				},null);
			}
		});
	}
	
	/**
	 * Fills the fixed id-to-SKU table with ids 1 to 5.
	 */
	protected NexwayHelper() {
		m_items = new SparseArray<String>();
		
		m_items.put(1, "com.prinenor.fortboyard.money1");
		m_items.put(2, "com.prinenor.fortboyard.money2");
		m_items.put(3, "com.prinenor.fortboyard.money3");
		m_items.put(4, "com.prinenor.fortboyard.money4");
		m_items.put(5, "com.prinenor.fortboyard.inapp008");
	}
	
	public void init(Activity activity) {
		m_activity = activity;
		m_Helper = new AppbillingHelper(m_activity);
		
		m_Helper.startBillingService(new AppbillingHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(AppMessage msg) {
				// The inventory query starts whatever code the setup result carries.
				m_Helper.queryInventoryAsync(null, new AppbillingHelper.QueryInventoryFinishedListener() {
					
					@Override
					public void onQueryInventoryFinished(AppMessage msg, Inventory inventory) {
						
						if (msg.getCode() == 0) {
							// get all shop products in inventory
							ArrayList<Product> gameproducts = inventory.getProducts();
							for (int i =0; i < gameproducts.size(); i++) {
								// set flag to true for already purchased inventory
								Product prod = gameproducts.get(i);
								if ((prod != null) ) {
									// Only the full-game SKU is checked. Owning it sets the
									// unlocked flag, and nothing in this class clears it.
									if (prod.getSku().equals(m_fullGameSKU) && (prod.isPurchased())){
										// Uses the same preference file and key as unlockDemo and
										// isDemoUnlocked: the package name plus ".inappPrefs", key
										// "unlocked", in private mode (0).
										SharedPreferences demoPrefs = m_activity.getSharedPreferences(m_activity.getPackageName() + ".inappPrefs", 0);
										SharedPreferences.Editor demoUnlockedEdit = demoPrefs.edit();
										demoUnlockedEdit.putBoolean("unlocked", true);
										demoUnlockedEdit.commit();
									}
								}
							} 
							
						} else {
							Log.e("BulkyLog", msg.getMessage());
						}
					}
				});
			}
			
		});
	}
	
	public boolean isDemoUnlocked() {
		SharedPreferences demoPrefs = m_activity.getSharedPreferences(m_activity.getPackageName() + ".inappPrefs", 0);
		// Returns false until a purchase or an inventory check has stored true; m_activity must
		// already be set by init.
		return demoPrefs.getBoolean("unlocked", false);
	}
	
	@SuppressWarnings("unused")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the activity result to the helper so it can finish a purchase started with
		// PURCHASE_CODE.
		m_Helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void onDestroy() {
		// Releases the billing helper created in init.
		m_Helper.dispose();
	}
	
	/**
	 * Buys the full-game SKU. On success it stores the unlocked flag before notifying the
	 * activity.
	 */
	public void unlockDemo(boolean showPurchaseWindow) {
		m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Helper.purchaseItem(m_activity, m_fullGameSKU, PURCHASE_CODE, new AppbillingHelper.OnIabPurchaseFinishedListener() {
						
					@Override
					public void onIabPurchaseFinished(AppMessage msg, PurchaseResponse purchaseRes) {
						
						if (msg.getCode() == 0) {
							SharedPreferences demoPrefs = m_activity.getSharedPreferences(m_activity.getPackageName() + ".inappPrefs", 0);
							SharedPreferences.Editor demoUnlockedEdit = demoPrefs.edit();
							demoUnlockedEdit.putBoolean("unlocked", true);
							// commit writes synchronously, so isDemoUnlocked already returns true
							// when onDemoUnlocked runs.
							demoUnlockedEdit.commit();
							
							((IInAppBuyable)(m_activity)).onDemoUnlocked();
							
						} else {
							Log.e("BulkyLog", msg.getMessage());
						}
					}				
				},null);
			}
		});
	}
}
