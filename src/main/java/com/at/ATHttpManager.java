/*
 * Builds one Apache HttpClient for HTTP/1.1 with UTF-8 content, 20-second connect and read
 * timeouts, redirects enabled and at most ten pooled connections per route, and passes GET, HEAD
 * and POST requests to it. getHttpManager creates a shared instance on first use, and
 * setHttpManager can replace it. initClient reads its settings from the getter methods once,
 * during construction.
 */
package com.at;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class ATHttpManager {
	/**
	 * Null until getHttpManager or setHttpManager assigns it.
	 */
	private static ATHttpManager HTTP_MANAGER;
	private DefaultHttpClient sClient;

	/**
	 * Each new instance gets its own client and connection pool, separate from the shared
	 * instance.
	 */
	public ATHttpManager() {
		initClient();
	}

	public static ATHttpManager getHttpManager() {
		if (HTTP_MANAGER == null)
			HTTP_MANAGER = new ATHttpManager();
		return HTTP_MANAGER;
	}

	public static void setHttpManager(ATHttpManager aUrlManager) {
		HTTP_MANAGER = aUrlManager;
	}

	/**
	 * Sends the request to the given host, so the request URI may be relative to it.
	 */
	public HttpResponse execute(HttpHost target, HttpGet request)
			throws IOException {
		return this.sClient.execute(target, request);
	}

	public HttpResponse execute(HttpGet request) throws IOException {
		return this.sClient.execute(request);
	}

	public HttpResponse execute(HttpHead request) throws IOException {
		return this.sClient.execute(request);
	}

	public HttpResponse execute(HttpPost request) throws IOException {
		return this.sClient.execute(request);
	}

	/**
	 * In seconds; initClient multiplies by 1000, so 20 becomes a 20000 ms connect timeout.
	 */
	public int getConnectionTimeOut() {
		return 20;
	}

	public String getContentCharser() {
		return "UTF-8";
	}

	public DefaultHttpClient getHttpClient() {
		return this.sClient;
	}

	public boolean getRedirecting() {
		return true;
	}

	public int getSocketBufferSize() {
		return 8192;
	}

	/**
	 * Also in seconds, used as the 20000 ms socket read timeout.
	 */
	public int getSocketTimeOut() {
		return 20;
	}

	public boolean getStaleCheckingEnabled() {
		return false;
	}

	/**
	 * Runs from the constructor, so a subclass's overrides of these getters apply here; calling it
	 * again replaces the client and its pool.
	 */
	public void initClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params,
				getContentCharser());
		HttpConnectionParams.setStaleCheckingEnabled(params,
				getStaleCheckingEnabled());
		HttpConnectionParams.setConnectionTimeout(params,
				1000 * getConnectionTimeOut());
		HttpConnectionParams.setSoTimeout(params,
				1000 * getSocketTimeOut());
		HttpConnectionParams.setSocketBufferSize(params,
				getSocketBufferSize());
		HttpClientParams.setRedirecting(params, getRedirecting());
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// Limits each route to ten connections open at once in the pool.
		ConnPerRoute mConnPerRoute = new ConnPerRoute() {
			public int getMaxForRoute(HttpRoute route) {
				return 10;
			}
		};
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				mConnPerRoute);
		// The thread-safe pool lets several threads share this one client.
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
				params, registry);
		this.sClient = new DefaultHttpClient(connManager,
				params);
	}

}
