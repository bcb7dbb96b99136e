/*
 * Polls the payment handler for the outcome of an in-app item purchase off the UI thread and turns
 * the status code into dialog changes on the UI thread. doInBackground queries check_inapp for the
 * extension id currently set on the helper's params. While the answer is -1 it waits a second and
 * asks again, then hands one code to onProgressUpdate via publishProgress. onProgressUpdate always
 * dismisses the helper's waiting dialog screenE before showing the success, retry or failure
 * dialog.
 */
package com.prinenor.service;

import android.os.AsyncTask;
import android.util.Log;

final class CheckInappTask extends AsyncTask<Void, Integer, Void> {
	final SFRHelper helper;
	private final int itemId;
	private final IInAppBuyable activity;

	CheckInappTask(SFRHelper sfrHelper, IInAppBuyable activity, int itemId) {
		helper = sfrHelper;
		this.activity = activity;
		this.itemId = itemId;
	}

	/**
	 * Shared by every nested doInBackground call on this task, so the 30-wait limit counts across
	 * the whole polling run: 30 answers of -1 in a row take about 30 seconds before -1 is
	 * published.
	 */
	int tryCount = 0;

	protected Void doInBackground(Void... params) {
		int result = helper.handler.check_inapp(helper.params.extension_id);
		switch (result) {
		case 1:
			publishProgress(result);
			break;
		case -1:
			// still waiting: poll again every second, up to 30 tries
			try {
				Thread.sleep(1000);
				tryCount++;
				Log.d("SFR", "Waiting for " + Integer.toString(tryCount) + " seconds");
				if (tryCount < 30) {
					// Asks again by calling itself on the same background thread; the nested call
					// publishes its own result, and this frame only returns afterwards.
					doInBackground(new Void[]{null});
				} else {
					publishProgress(result);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case -2:
			publishProgress(result);
			break;
		default:
			// Codes other than 1, -1 and -2 are reported as -2, which leads to the same screenH
			// dialog.
			publishProgress(-2);
			break;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		switch (progress[0]) {
		case 1:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenG.show();
			// The callback gets the itemId this task was created with, and clear_inapp runs only
			// after the callback returns.
			activity.onInAppItemPurchased(itemId);
			helper.handler.clear_inapp(helper.params.extension_id);
			break;
		case -1:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenH.show();
			break;
		case -2:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenH.show();
			break;
		default:
			SFRHelper.screenE.dismiss();
			SFRHelper.screenF.show();
			break;
		}
	}
}
