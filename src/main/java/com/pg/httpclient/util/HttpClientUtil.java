package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Outbound HTTP(S) clients. Each call builds a NEW client: the callers shut its connection
 * manager down (or destroy the request factory) after one exchange.
 * Certificates are checked against the JVM trust store with normal host name verification.
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	public static HttpClient getSSlConnection() {
		return HttpClients.createDefault();
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		// Destroying this factory closes the client it wraps, which releases the connection
		// manager after the one exchange.
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}
}
