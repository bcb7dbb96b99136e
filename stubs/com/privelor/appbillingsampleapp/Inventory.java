// Stand-in for Nexway's billing helper library, not the real library: a working replacement;
// the products the billing service knows.
package com.privelor.appbillingsampleapp;

import java.util.ArrayList;

public class Inventory {
	private final ArrayList<Product> products;

	public Inventory(ArrayList<Product> products) {
		this.products = products;
	}

	public ArrayList<Product> getProducts() {
		return products;
	}
}
