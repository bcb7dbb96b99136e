/*
 * Checks that the game activity's calls for ads, analytics, games, social posts and the older
 * billing reach those services, by reading what they log through Robolectric's ShadowLog and, for
 * purchases, the engine trace. Each test gets its own activity from Host.game(), calls the public
 * methods the engine uses, runs the main looper, then matches the log under one tag, waiting with
 * await where work finishes later.
 */
package com.prinenor.fortboyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.playhaven.android.view.FullScreen;

import java.io.File;

import net.robotmedia.billing.BillingRequest.ResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesStandInJobsTest {
	/**
	 * JUnit builds a new instance for each test method, so each test starts with a freshly built,
	 * resumed activity with its services bound.
	 */
	private final FortBoyardActivity game = Host.game().get();

	/** The messages logged under tag so far, one a line. */
	private static String log(String tag) {
		// Messages are joined in logging order, each ending in a newline, so patterns can anchor
		// on whole lines.
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			s.append(item.msg).append('\n');
		return s.toString();
	}

	/** Runs the main looper for up to ten seconds until the log under tag matches regex. */
	private static boolean await(String tag, String regex) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Host.idle();
			// (?s) lets . cross newlines, and matches must cover the whole log, hence the leading
			// and trailing .* in the callers' patterns.
			if (log(tag).matches("(?s)" + regex))
				return true;
		}
		return false;
	}

	@Test
	public void bannerIsHiddenAtStartAndShownOrHiddenByShowBannerAds() {
		ViewGroup main = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		View banner = main.getChildAt(1);
		assertEquals(View.GONE, banner.getVisibility());
		game.showBannerAds(true);
		// The visibility changes only after idle, so the banner is shown and hidden through the
		// main looper.
		Host.idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		game.showBannerAds(false);
		Host.idle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void showPlayhavenAdStartsTheContentScreenWithItsId() {
		game.showPlayhavenAd("content7");
		Intent shown = shadowOf(game).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), shown.getComponent().getClassName());
		assertEquals("content7", shown.getStringExtra("content"));
	}

	@Test
	public void flurryEventsAreLoggedWithTheirPairsOrAlone() {
		game.logFlurryEvent("level", new String[] {"n", "3", "mode", "hard"});
		game.logFlurryEvent("quit", null);
		String flurry = log("Flurry");
		// Pairs are logged as a map on the event's line in no fixed order, so each pair is checked
		// on its own; a null array logs the name alone.
		assertTrue(flurry.matches("(?s).*\nlogEvent level \\{[^\n]*n=3[^\n]*\n.*"));
		assertTrue(flurry.matches("(?s).*\nlogEvent level \\{[^\n]*mode=hard[^\n]*\n.*"));
		assertTrue(flurry.endsWith("\nlogEvent quit\n"));
	}

	@Test
	public void gamesServiceGetsAchievementsAndScoresAfterTheSignInOnStart() {
		// The sign-in done during start must already be logged before any achievement or score
		// call.
		assertTrue(log("BulkyLog").contains("GPGS Signing success\n"));
		game.incrementAchievement("ach1", 2);
		game.unlockAchievement("ach2");
		game.sendHighscore("board1", 500);
		game.openAchievements();
		Intent achievements = shadowOf(game).getNextStartedActivityForResult().intent;
		game.openLeaderboard("board1");
		Intent board = shadowOf(game).getNextStartedActivityForResult().intent;
		// The calls are logged one a line in the order made; the achievements and leaderboard
		// screens go out as activities started for a result.
		assertTrue(log("GooglePlayGames").endsWith("increment ach1 2\nunlock ach2\nsubmitScore board1 500\n"
				+ "getAchievementsIntent\ngetLeaderboardIntent board1\n"));
		assertEquals("games.SHOW_ACHIEVEMENTS", achievements.getAction());
		assertEquals("board1", board.getStringExtra("leaderboard"));
	}

	@Test
	public void facebookPostsLogInFirstWithoutASessionAndClearCredentialsEndsIt() throws Exception {
		game.initFacebook("app1");
		Host.idle();
		game.postMessage("name", "desc", "pic", "link", "cap");
		// Without a valid session the post first adds an auth listener and logs in; the log gives
		// the fields as name, caption, picture, link, description, not in the call's order.
		assertTrue(await("Facebook", ".*isSessionValid false\naddAuthListener\nlogin\n.*postMessageOnWall name cap pic link desc\n.*"));
		game.clearCredentials();
		game.postPicture(new File("shot.png"), "look");
		// clearCredentials logs out, so the next post repeats the session check and login before
		// posting the picture by file name.
		assertTrue(await("Facebook", ".*postMessageOnWall.*\nlogout\nisSessionValid false\naddAuthListener\nlogin\n"
				+ ".*postPictureOnWall shot.png look\n.*"));
	}

	@Test
	public void olderBillingTellsTheEngineTheItemOfAnOkPurchaseOnly() throws Exception {
		assertTrue(log("In-App Billing").contains("In-app billing NOT supported !"));
		long mark = Host.traceMark();
		game.onRequestPurchaseResponse("com.prinenor.fortboyard.money2", ResponseCode.RESULT_ERROR);
		game.onRequestPurchaseResponse("com.prinenor.fortboyard.money3", ResponseCode.RESULT_OK);
		// Only RESULT_OK is traced: money3 reaches the engine as item 3, while the failed money2
		// leaves no onItemBought 2.
		assertTrue(Host.awaitTrace(mark, "onItemBought 3"));
		assertFalse(Host.traceSince(mark).contains("onItemBought 2"));
	}
}
