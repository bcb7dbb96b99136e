/*
 * Store-neutral shop contract. Items are registered by integer id with a store product id and a
 * consumable flag, then bought, queried, restored and confirmed by id, with results going to an
 * IInAppCallback. The activity forwards its lifecycle events and activity results, so an
 * implementation can bind and release its store connection.
 */
package com.prinenor.service;

import android.app.Activity;
import android.content.Intent;

public interface IInAppShop {
	
	public void addItem(int id, String productAltId, boolean consumable);
	
	public boolean handleActivityResult(Activity activity, int reqCode, int resCode, Intent data);
	
	public String getStoreName();
	
	/** Retrieve informations for all items from shop SKU **/
	public void fetchInAppsInfos(IInAppCallback cb);
	
	public void buyItem(Activity activity, int itemId, int requestCode);
	
	public void processPurchaseResult(Intent data, IInAppCallback cb);
	
	public void restoreItems(IInAppCallback callback);
	
	/** Lifecycle management **/
	public void onCreate(Activity activity);
	public void onDestroy(Activity activity);
	public void onResume(Activity activity);
	public void onPause(Activity activity);
	public void onStart(Activity activity);
	public void onNewIntent(Intent newIntent);
}
