package com.prinenor.service.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.fortboyard.FortBoyardActivity;
import com.prinenor.fortboyard.Host;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import twitter4j.standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterJobTest {
	private static final String CALLBACK = "fortboyard://twitter";
	private TwitterStandIn twitter;
	private ActivityController<FortBoyardActivity> controller;
	private FortBoyardActivity game;

	@Before
	public void setUp() throws Exception {
		twitter = new TwitterStandIn();
		twitter.pointTwitter4j();
		forgetManager();
		controller = Host.game();
		game = controller.get();
		game.initTwitter("key", "secret", CALLBACK);
		// Drains the started-activity queue, so the browser intent found later is the one
		// postTweet opened.
		while (shadowOf(game).getNextStartedActivity() != null) {
		}
	}

	@After
	public void tearDown() throws Exception {
		twitter.stop();
		forgetManager();
	}

	/** BulkyEngineActivity.m_twitter is static and made once: drop it, as a new process would. */
	private static void forgetManager() throws Exception {
		Field manager = BulkyEngineActivity.class.getDeclaredField("m_twitter");
		manager.setAccessible(true);
		// The field is static, so the target object is null and its value is set to null.
		manager.set(null, null);
	}

	/** Posts without a login: the authorization page opens; then the browser comes back to the game. */
	private void postThroughTheBrowser(String message) throws Exception {
		game.postTweet(message);
		Intent browser = null;
		// Looks for the browser intent for up to 10 s; if none comes, browser stays null and the
		// next line throws.
		for (long end = System.currentTimeMillis() + 10000; browser == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			Host.idle();
			browser = shadowOf(game).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page must carry the request token that the callback below hands back.
		assertTrue(browser.getDataString(), browser.getDataString().endsWith("/oauth/authorize?oauth_token=request"));
		assertTrue(twitter.statuses.isEmpty());

		controller.pause();
		// pause, setIntent and resume act out the browser returning to the game with the oauth
		// verifier in the callback URI.
		game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?oauth_token=request&oauth_verifier=ok")));
		controller.resume();
	}

	@Test
	public void aTweetLogsInThroughTheBrowserAndTheSavedLoginPostsTheNextOne() throws Exception {
		long mark = Host.traceMark();
		postThroughTheBrowser("first");
		assertTrue(Host.awaitTrace(mark, "onTweetSuccessful"));
		assertEquals(Arrays.asList("first"), twitter.statuses);

		// the next start of the game finds the saved login and posts directly
		forgetManager();
		// The new manager must find the login saved by the first post.
		game.initTwitter("key", "secret", CALLBACK);
		mark = Host.traceMark();
		game.postTweet("second");
		assertTrue(Host.awaitTrace(mark, "onTweetSuccessful"));
		assertEquals(Arrays.asList("first", "second"), twitter.statuses);
		// No started activity: the second post did not open the browser.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void aRefusedTweetIsNotReportedToTheEngine() throws Exception {
		twitter.refusePosts = true;
		long mark = Host.traceMark();
		postThroughTheBrowser("refused");
		boolean refused = false;
		// Waits for the "Tweet refused" line under the Twitter tag, since a refusal adds nothing
		// to the trace.
		for (long end = System.currentTimeMillis() + 10000; !refused && System.currentTimeMillis() < end; Thread.sleep(20))
			refused = ShadowLog.getLogsForTag("Twitter").stream().anyMatch(log -> log.msg.equals("Tweet refused"));
		assertTrue(refused);
		// Idles once more so that a success callback queued after the log line would reach the
		// trace before the check.
		Host.idle();
		assertFalse(Host.traceSince(mark).contains("onTweetSuccessful"));
		assertTrue(twitter.statuses.isEmpty());
	}
}
