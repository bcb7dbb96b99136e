// Stand-in for the older billing library's AbstractBillingActivity, not the real library: billing is not supported here.
package net.robotmedia.billing.helper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingActivity extends Activity {
	public abstract byte[] getObfuscationSalt();

	public abstract String getPublicKey();

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode code);

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	/**
	 * No billing service is asked, unlike the library: onCreate itself reports billing
	 * unsupported.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Billing", "billing not supported");
		onBillingChecked(false);
	}
}
