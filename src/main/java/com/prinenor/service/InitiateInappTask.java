/*
 * Starts an item purchase through the payment handler in the background, for the extension id
 * already stored on the helper's params, then reacts on the UI thread. A result of 1 hands over to
 * a new CheckInappTask carrying the same helper, activity and itemId, which keeps screenE open
 * while it polls. A result of -1 swaps screenE for screenH, and any other code swaps it for
 * screenF.
 */
package com.prinenor.service;

import android.os.AsyncTask;

final class InitiateInappTask extends AsyncTask<Void, Integer, Void> {
	final SFRHelper helper;
	private final int itemId;
	private final IInAppBuyable activity;

	InitiateInappTask(SFRHelper sfrHelper, IInAppBuyable activity, int itemId) {
		helper = sfrHelper;
		this.activity = activity;
		this.itemId = itemId;
	}

	protected Void doInBackground(Void... params) {
		int result = helper.handler.initiate_inapp(helper.params.extension_id);

		publishProgress(result);

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		int result = progress[0];
		switch (result) {
		case 1:
			// screenE stays visible here; CheckInappTask dismisses it once it has a final answer.
			new CheckInappTask(helper, activity, itemId).execute();
			break;
		case -1:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenH.show();
			break;
		case -2:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenF.show();
			break;
		default:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenF.show();
			break;
		}
	}
}
