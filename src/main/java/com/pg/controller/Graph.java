/*
 * Builds one OkHttpClient on first use and shares it for all Microsoft Graph calls. The client
 * adds an app-only access token, obtained with the client id, secret and tenant, to each request.
 * When a proxy is configured, both the token requests and the API calls go through it. getInstance
 * is synchronized, so concurrent first calls build only one client. The settings are read once, at
 * that first call, so later changes to the proxy or credentials are not seen until restart.
 */
package com.pg.controller;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;

import com.azure.core.http.ProxyOptions;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.pg.helper.constant.PCHelperConstant;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared OkHttpClient for Microsoft Graph REST calls. The callers build bare requests
 * (no Authorization header), so the client carries the app-only token provider (client
 * credentials from PCHelperConstant) and the proxy settings, as GraphUploadServiceImpl.getOkHttpClient does.
 * Built on first use, i.e. after InitiateSettings has loaded the settings.
 */
public class Graph {

	private static Logger logger = LoggerFactory.getLogger(Graph.class);

	private static final String AUTHORITY_HOST = "https://login.microsoftonline.com";
	private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

	/**
	 * Null until the first getInstance call; it is never rebuilt afterwards.
	 */
	private static Graph instance;

	private final OkHttpClient okHttpClient;

	private Graph(OkHttpClient okHttpClient) {
		this.okHttpClient = okHttpClient;
	}

	public static synchronized Graph getInstance() {
		if (instance == null) {
			instance = new Graph(buildClient());
		}
		return instance;
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	private static OkHttpClient buildClient() {
		// A proxy is used only when the host is non-empty and the port is non-zero, so a host with
		// port 0 means direct connections.
		boolean useProxy = StringUtils.isNotEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0;
		ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
				.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
				.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(AUTHORITY_HOST);
		if (useProxy) {
			// Without this, the credential would fetch its token over a direct connection even
			// when the API calls are proxied.
			credentialBuilder.proxyOptions(new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())));
		}
		TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(
				Collections.singletonList(GRAPH_SCOPE), credentialBuilder.build());
		// The client from createDefault carries the token provider; newBuilder keeps that setup
		// while the proxy settings are added.
		OkHttpClient.Builder builder = HttpClients.createDefault(authProvider).newBuilder();
		if (useProxy) {
			logger.debug("Graph http client uses proxy " + PCHelperConstant.getProxyHost());
			builder.proxy(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())));
			if (StringUtils.isNotEmpty(PCHelperConstant.getProxyUserName())) {
				String credential = Credentials.basic(PCHelperConstant.getProxyUserName(),
						StringUtils.defaultString(PCHelperConstant.getProxyPassword()));
				// Returning null when the rejected request already had Proxy-Authorization stops
				// the retries after one failed attempt, instead of resending the same credential
				// in a loop.
				builder.proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null
						? null : response.request().newBuilder().header("Proxy-Authorization", credential).build());
			}
		}
		return builder.build();
	}
}
