// Stand-in for Nexway's billing helper library, not the real library: a working replacement;
// handed with a purchase made (null otherwise). NexwayHelper reads nothing from it.
package com.privelor.appbillingsampleapp;

public class PurchaseResponse {
}
