// Stand-in for Google Play Games' GameHelper, not the real library: signs in at once on start; logs each call.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public static final int CLIENT_GAMES = 1;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;

	public GameHelper(Activity a, int clients) { Log.i("GooglePlayGames", "GameHelper " + clients); }

	public void setup(GameHelperListener l) {
		Log.i("GooglePlayGames", "setup");
		listener = l;
	}

	/**
	 * Unlike GameHelper, no connection is made: sign-in succeeds inside this call every time and
	 * never fails.
	 */
	public void onStart(Activity a) {
		Log.i("GooglePlayGames", "onStart: signed in");
		listener.onSignInSucceeded();
	}

	public void onStop() { Log.i("GooglePlayGames", "onStop"); }

	public void onActivityResult(int request, int result, Intent data) {
		Log.i("GooglePlayGames", "onActivityResult " + request + " " + result);
	}

	public GoogleApiClient getApiClient() { return client; }
}
