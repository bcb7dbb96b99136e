/*
 * Posts tweets through twitter4j. When an access token is saved in preferences, postTweet posts at
 * once on a worker thread; otherwise it fetches a request token, keeps the message and opens the
 * authorization page in the browser. When the activity comes back through the callback URL,
 * onResume trades the request token and verifier for an access token, saves it and posts the
 * waiting message. The login state, request token and message are shared across threads through
 * volatile fields.
 */
package com.prinenor.service.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.prinenor.engine.BulkyEngineJNI;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts tweets for the engine, logging in through OAuth in the browser when no login is saved.
 */
public class TwitterManager {
	private static final String PREFS = "twitter";
	private static final String TOKEN = "access_token";
	private static final String SECRET = "access_token_secret";

	private final Twitter twitter;
	private final String callbackUrl;
	/**
	 * Volatile because postTweet's worker thread writes these fields and onResume reads them on
	 * another thread.
	 */
	private volatile boolean loggedIn;
	private volatile RequestToken requestToken;
	private volatile String pendingMessage;

	public TwitterManager(String key, String secret, String callbackUrl) {
		// twitter4j's own twitter4j.* settings are read here
		twitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(key)
				.setOAuthConsumerSecret(secret).build()).getInstance();
		this.callbackUrl = callbackUrl;
	}

	/**
	 * Both strings must be present; otherwise the manager stays logged out and the next postTweet
	 * goes through the browser login.
	 */
	public void checkForSavedLogin(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(TOKEN, null);
		String secret = prefs.getString(SECRET, null);
		if (token != null && secret != null) {
			twitter.setOAuthAccessToken(new AccessToken(token, secret));
			loggedIn = true;
		}
	}

	public void postTweet(final String message, final Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				if (loggedIn) {
					post(message);
					return;
				}
				try {
					// A network call, which Android forbids on the main thread; that is why it
					// runs on this worker thread.
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
					// Only one message waits at a time: a second postTweet before the callback
					// replaces both the token and the message.
					pendingMessage = message;
					final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL()));
					// startActivity is posted to the UI thread rather than called from the worker.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.startActivity(browser);
						}
					});
				} catch (TwitterException e) {
					Log.e("Twitter", "Request token failed", e);
				}
			}
		}).start();
	}

	/**
	 * Called off the UI thread: finishes the login when the activity was opened by the callback URL.
	 */
	public void onResume(Activity activity) {
		Uri uri = activity.getIntent().getData();
		// Read once into a local, so the check and the exchange below use the same token even if
		// another thread replaces it.
		RequestToken request = requestToken;
		if (uri == null || request == null || !uri.toString().startsWith(callbackUrl))
			return;
		// Cleared before the exchange, so a later onResume carrying the same intent returns early;
		// a failed exchange needs a new postTweet to start over.
		requestToken = null;
		try {
			AccessToken token = twitter.getOAuthAccessToken(request, uri.getQueryParameter("oauth_verifier"));
			activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString(TOKEN, token.getToken()).putString(SECRET, token.getTokenSecret()).commit();
			loggedIn = true;
			post(pendingMessage);
		} catch (TwitterException e) {
			Log.e("Twitter", "Access token failed", e);
		}
	}

	/**
	 * onTweetSuccessful is reported only after updateStatus returns; a refused tweet is just
	 * logged.
	 */
	private void post(String message) {
		try {
			twitter.updateStatus(message);
			BulkyEngineJNI.onTweetSuccessful();
		} catch (TwitterException e) {
			Log.e("Twitter", "Tweet refused", e);
		}
	}
}
