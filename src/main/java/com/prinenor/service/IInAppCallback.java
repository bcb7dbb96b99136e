/*
 * Receives shop results: a purchased or canceled item id, product information as an object array,
 * and an amount of redeemed currency.
 */
package com.prinenor.service;

public interface IInAppCallback {
	
	public void onInAppItemPurchased(int itemId);
	
	public void onInAppItemCanceled(int itemId);
	
	public void onInAppItemInfoRetrieved(Object[] item);
	
	public void onCurrencyRedeemed(int amount);
}
