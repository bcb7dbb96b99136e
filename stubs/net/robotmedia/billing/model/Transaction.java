// Stand-in for the older billing library's Transaction, not the real library: only its purchase states.
package net.robotmedia.billing.model;

public class Transaction {
	public enum PurchaseState { PURCHASED }
}
