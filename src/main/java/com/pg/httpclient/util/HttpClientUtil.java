package com.pg.httpclient.util;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Outbound HTTP(S) clients. Each call builds a NEW client: the callers shut its connection
 * manager down (or destroy the request factory) after one exchange.
 * Certificates: CA-signed ones are checked against the JVM trust store with normal host name
 * verification; a self-signed certificate (the portal's usual one) is accepted as is.
 */
public class HttpClientUtil {

	private static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

	private static final HostnameVerifier HOSTNAME_VERIFIER = (host, session) -> {
		if (new DefaultHostnameVerifier().verify(host, session)) {
			return true;
		}
		try {
			Certificate[] chain = session.getPeerCertificates();
			return chain.length == 1 && chain[0] instanceof X509Certificate && isSelfSigned((X509Certificate) chain[0]);
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	};

	private HttpClientUtil() {
	}

	public static HttpClient getSSlConnection() {
		try {
			SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
			return HttpClients.custom()
					.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, HOSTNAME_VERIFIER)).build();
		} catch (GeneralSecurityException e) {
			logger.error("Unable to build the SSL context, using the default client: " + e.getMessage());
			return HttpClients.createDefault();
		}
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}

	private static boolean isSelfSigned(X509Certificate certificate) {
		return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
	}
}
