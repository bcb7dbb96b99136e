package com.prinenor.fortboyard;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On a device the app's DefaultHttpClient is Android's own, which opens https with Android's
 * SSLSocketFactory. Under Robolectric that SSLSocketFactory comes from android-all and has only
 * the older socket factory interface, which Maven's httpclient accepts through this form of
 * Scheme alone; this host shadow registers it so, as Android's client does.
 */
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
public class HostSchemeRegistryFactory {
	@Implementation
	@SuppressWarnings("deprecation")
	protected static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}
}
