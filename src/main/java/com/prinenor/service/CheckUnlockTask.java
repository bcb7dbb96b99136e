/*
 * Polls the payment handler's check_unlock off the UI thread for the outcome of the full-game
 * unlock payment and maps the answer to the helper's unlock dialogs. While the handler answers -1
 * it waits one second and asks again, up to 30 waits, then publishes the last code.
 * onProgressUpdate dismisses unlockScreenE, then shows unlockScreenG and calls onDemoUnlocked on
 * 1, or shows unlockScreenH or unlockScreenF otherwise.
 */
package com.prinenor.service;

import android.os.AsyncTask;
import android.util.Log;

final class CheckUnlockTask extends AsyncTask<Void, Integer, Void> {
	final SFRHelper helper;
	private final IInAppBuyable activity;

	CheckUnlockTask(SFRHelper sfrHelper, IInAppBuyable activity) {
		helper = sfrHelper;
		this.activity = activity;
	}

	/**
	 * A field rather than a local so the count survives the self-calls in doInBackground; for
	 * example, the 30th consecutive -1 stops the polling and publishes -1.
	 */
	int tryCount = 0;

	protected Void doInBackground(Void... params) {
		int result = helper.handler.check_unlock();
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
					// Nested call on the same thread; its publishProgress carries the final
					// result.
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
			// Unknown codes are folded into -2, which shows unlockScreenH just like -1.
			publishProgress(-2);
			break;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		switch (progress[0]) {
		case 1:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenG.show();
			activity.onDemoUnlocked();
			break;
		case -1:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenH.show();
			break;
		case -2:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenH.show();
			break;
		default:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenF.show();
			break;
		}
	}
}
