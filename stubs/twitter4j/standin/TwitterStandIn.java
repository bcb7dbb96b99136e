/*
 * Stand-in for Twitter's API servers, not rebuilt: a loopback HTTP server that answers the OAuth
 * request-token and access-token calls and statuses/update.json well enough for twitter4j 4.0.7,
 * and keeps the statuses posted. Its authorization page signs the user in at once and sends the
 * browser on to the callback URL. pointTwitter4j() sets twitter4j's own twitter4j.* settings to it.
 */
package twitter4j.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStandIn {
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	public volatile boolean refusePosts;
	private final HttpServer server;
	private static final Pattern CALLBACK = Pattern.compile("oauth_callback=\"?([^\"&,]*)");
	private volatile String callback;

	public TwitterStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", ex -> reply(ex, 200,
				"oauth_token=access&oauth_token_secret=accesssecret&user_id=1&screen_name=player"));
		server.createContext("/statuses/update.json", this::update);
		server.start();
	}

	private void requestToken(HttpExchange ex) throws IOException {
		// twitter4j sends the callback in the body or in the Authorization header
		String request = ex.getRequestHeaders().getFirst("Authorization") + ","
				+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = CALLBACK.matcher(request);
		callback = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
		reply(ex, 200, "oauth_token=request&oauth_token_secret=requestsecret&oauth_callback_confirmed=true");
	}

	/** The authorization page: the user signs in at once, and the browser goes on to the callback. */
	private void authorize(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Location", callback + "?oauth_token=request&oauth_verifier=ok");
		reply(ex, 302, "");
	}

	private void update(HttpExchange ex) throws IOException {
		if (refusePosts) {
			reply(ex, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
			if (pair.startsWith("status="))
				statuses.add(URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8));
		reply(ex, 200, "{\"id\":" + statuses.size() + "}");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		System.out.println("Twitter stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Points twitter4j at this server; read by each twitter4j configuration built afterwards. */
	public void pointTwitter4j() {
		InetSocketAddress address = server.getAddress();
		String base = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", base);
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	public void stop() {
		server.stop(0);
	}
}
