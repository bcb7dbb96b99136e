package com.prinenor.service.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinenor.fortboyard.FortBoyardActivity;

/**
 * Receives the broadcast that BulkyDownloadActivity sends once the expansion file is in place,
 * and starts the game.
 */
public class BulkyDownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("resource.OK".equals(intent.getStringExtra(context.getPackageName()))) {
			Intent game = new Intent(context, FortBoyardActivity.class);
			game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(game);
		}
	}
}
