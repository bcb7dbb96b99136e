// Stand-in for the older billing library's BillingRequest, not the real library: only its response codes.
package net.robotmedia.billing;

public class BillingRequest {
	public enum ResponseCode { RESULT_OK, RESULT_ERROR }
}
