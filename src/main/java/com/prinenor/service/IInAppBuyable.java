/*
 * Callbacks an activity implements to learn that an item was purchased, by id, or that the full
 * game was unlocked.
 */
package com.prinenor.service;

public interface IInAppBuyable {
	
	public void onInAppItemPurchased(int itemId);
	
	public void onDemoUnlocked();
}
