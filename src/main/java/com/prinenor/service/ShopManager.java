/*
 * Holds a single shared catalogue of five in-app items, each keyed by an integer id from 1 to 5,
 * with one map for product id strings and a parallel map for prices. getKey turns a product string
 * back into its id. getInstance builds the catalogue on first use, and requestMap starts empty.
 */
package com.prinenor.service;

import java.util.HashMap;

public class ShopManager {
	    public enum Stores {
	    	GOOGLE_PLAY,
	    	AMAZON,
	        WILDTANGENT,
	        SFR_SMS,
	        NEXWAY
	    }
	    
	private static ShopManager instance = null;
	private HashMap<Integer, String> items = new HashMap<Integer, String>();
	private HashMap<Integer, Float> prices;
	public static Stores store = null; 
	
	// Reverse lookup: returns the key of the given item, or -1 if absent
	public int getKey(String value)
	{
	    // Ids start at 1 with no gaps, so checking 0 to size() covers them all. With five items it
	    // checks 0 to 5, and 0 is skipped as null.
	    for(int i = 0; i < (items.size() + 1); i++){
	        if ((items.get(i) != null) && (items.get(i).equals(value)))
	            return i;
	    }
	    return -1;
	}
	
	
	protected ShopManager()  {
		// 5 items 
		this.items.put (1, "com.prinenor.fortboyard.money1");
		this.items.put (2, "com.prinenor.fortboyard.money2");
		this.items.put (3, "com.prinenor.fortboyard.money3");
		this.items.put (4, "com.prinenor.fortboyard.money4");
		this.items.put (5, "com.prinenor.fortboyard.inapp008");
		
		this.prices = new HashMap<Integer,Float>();
		this.prices.put(1, 0.79f);
		this.prices.put(2, 1.59f);
		this.prices.put(3, 2.99f);
		this.prices.put(4, 4.99f);
		this.prices.put(5, 0.0f);
		
		requestMap = new HashMap<String, String>();
	
	}
	
	public static ShopManager getInstance()  {
		// The first call builds the catalogue. Every later call returns that same object, so the
		// maps are shared.
		if (ShopManager.instance == null)  {
			ShopManager.instance = new ShopManager();
		}
		return (ShopManager.instance);
	}
	
	public HashMap<String, String> requestMap;
	
	
	public HashMap<Integer, String> getItems()  {
		return (this.items);
	}
	
	public HashMap<Integer, Float> getPrices()  {
		return (this.prices);
	}
}
