// Stand-in for Google Play Games' Games API, not the real library: logs each call; intents name what they would show.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	/**
	 * Unlike Play Games, these calls never check that the client is connected, and nothing reaches
	 * a server.
	 */
	public static class Achievements {
		public static void increment(GoogleApiClient c, String id, int steps) {
			Log.i("GooglePlayGames", "increment " + id + " " + steps);
		}

		public static void unlock(GoogleApiClient c, String id) { Log.i("GooglePlayGames", "unlock " + id); }

		public static Intent getAchievementsIntent(GoogleApiClient c) {
			Log.i("GooglePlayGames", "getAchievementsIntent");
			return new Intent("games.SHOW_ACHIEVEMENTS");
		}
	}

	public static class Leaderboards {
		public static void submitScore(GoogleApiClient c, String id, long score) {
			Log.i("GooglePlayGames", "submitScore " + id + " " + score);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient c, String id) {
			Log.i("GooglePlayGames", "getLeaderboardIntent " + id);
			return new Intent("games.SHOW_LEADERBOARD").putExtra("leaderboard", id);
		}
	}
}
