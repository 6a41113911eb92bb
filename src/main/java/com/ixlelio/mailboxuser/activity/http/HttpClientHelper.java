/*
 * Builds a fresh Apache HttpClient with a 10 s connect timeout and a 20 s read timeout that knows
 * only the https scheme on port 443.
 */
package com.ixlelio.mailboxuser.activity.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HTTPS client for the server: the platform's socket factory, so the system's trust store
 * and host name check apply. A new client each time, so it keeps no cookies of its own.
 */
public class HttpClientHelper {

	/**
	 * Because only https is registered, a plain http URL has no scheme and fails.
	 * SingleClientConnManager allows one connection at a time, so a single client must not run
	 * requests in parallel.
	 */
	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Values are in milliseconds: 10 s to connect and 20 s waiting for data.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
	}
}
