// Stand-in for Nexway's billing helper library, not the real library: a working replacement;
// a product of the inventory and whether it is purchased.
package com.privelor.appbillingsampleapp;

public class Product {
	private final String sku;
	private final boolean purchased;

	public Product(String sku, boolean purchased) {
		this.sku = sku;
		this.purchased = purchased;
	}

	public String getSku() {
		return sku;
	}

	public boolean isPurchased() {
		return purchased;
	}
}
