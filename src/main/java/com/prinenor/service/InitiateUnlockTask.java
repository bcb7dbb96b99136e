/*
 * Starts the full-game unlock payment in the background using the helper's unlockID and reacts on
 * the UI thread. On 1 it chains into a CheckUnlockTask that polls for the outcome while
 * unlockScreenE stays shown. On -1 it replaces unlockScreenE with unlockScreenH, and on -2 or any
 * other code with unlockScreenF.
 */
package com.prinenor.service;

import android.os.AsyncTask;

final class InitiateUnlockTask extends AsyncTask<Void, Integer, Void> {
	final SFRHelper helper;
	private final IInAppBuyable activity;

	InitiateUnlockTask(SFRHelper sfrHelper, IInAppBuyable activity) {
		helper = sfrHelper;
		this.activity = activity;
	}

	protected Void doInBackground(Void... params) {
		int result = helper.handler.initiate_unlock(helper.unlockID);

		publishProgress(result);

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		int result = progress[0];
		switch (result) {
		case 1:
			// Executed from onProgressUpdate, so the follow-up task is started on the UI thread as
			// AsyncTask requires.
			new CheckUnlockTask(helper, activity).execute();
			break;
		case -1:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenH.show();
			break;
		case -2:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenF.show();
			break;
		default:
			SFRHelper.unlockScreenE.dismiss();
			SFRHelper.unlockScreenF.show();
			break;
		}
	}
}
