/*
 * Sends batches of trace data as JSON to a trace store endpoint over HTTP, asynchronously. The
 * constructor builds one OkHttp client from agent properties (thread pool size, proxy, proxy
 * credentials) and the JVM's default trust store. processTrace then builds one POST per batch,
 * adds a bearer token when one is available, and enqueues it. The callback parses the service's
 * reply, logs each failed trace and adds to static success and failure tallies shared by all
 * instances. A failure at any stage adds the whole batch size to the failure tally.
 */
package com.ca.apm.agent.apmservices.client.service;

import com.ca.apm.agent.apmservices.client.api.TracestoreServiceAPI;
import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.ca.apm.agent.apmservices.client.utils.CustomNameThreadFactory;
import com.ca.apm.tas.api.entities.OperationFailure;
import com.ca.apm.tracestore.api.entities.TraceData;
import com.ca.apm.tracestore.api.entities.TraceDataCollection;
import com.ca.apm.tracestore.api.entities.TraceProcessResponse;
import com.google.gson.Gson;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

public class TracestoreService implements TracestoreServiceAPI {
	private IAgent iAgent;
	private APMServicesConnection connection;
	private IModuleFeedbackChannel logger;
	private OkHttpClient httpClient;
	/**
	 * The three static counters are cumulative across every instance and every callback thread,
	 * and they are only read to build log messages.
	 */
	private static long displayCount = 0;
	private static long tcdCompsDisplaySucessSize = 0;
	private static long tcdCompsDisplayFailureSize = 0;
	private static final String PREFIX_THREADNAME = "OkHttpThread-";
	private static final String AUTH_HDR_STR = "Authorization";
	private static final String BEARER_TOKEN_STR = "Bearer %s";
	private static final String CONTENTTYPE_HDR_STR = "Content-Type";
	private static final String ACCEPT_HDR_STR = "Accept";
	private static final String APPLICATION_JSON_STR = "application/json";
	// 2 seconds timeout to connect remote
	private static final int CONNECT_REQUEST_TIMEOUT_MILLIS = 2000;
	/**
	 * Passed to readTimeout in customOKHttpClient, so it bounds the wait for response data, not
	 * the connection setup.
	 */
	private static final int CONNECT_ESTABLISH_TIMEOUT_MILLIS = 2000;
	/**
	 * Used when the threads-size property is unset; half of the resulting value becomes both the
	 * request limit and the idle connection pool size.
	 */
	private static final int DEFAULT_THREADS_SIZE = 100;
	private static final String TRACESTORE_THREADSSIZE_PROPERTY = "introscope.agent.mainframe.tracestore.threadsSize";
	private static final String AGENTMANAGER_HTTPPROXY_HOST_PROPERTY = "agentManager.httpProxy.host";
	private static final String AGENTMANAGER_HTTPPROXY_PORT_PROPERTY = "agentManager.httpProxy.port";
	private static final String AGENTMANAGER_HTTPPROXY_USERNAME_PROPERTY = "agentManager.httpProxy.username";
	private static final String AGENTMANAGER_HTTPPROXY_PASSWORD_PROPERTY = "agentManager.httpProxy.password";
	private static final String PROXY_AUTHORIZATION_STR = "Proxy-Authorization";
	/**
	 * Default for unset string properties, so the length checks in customOKHttpClient treat an
	 * unset value as disabled.
	 */
	private static final String EMPTY_STR = "";

	public TracestoreService(IAgent iAgent1, APMServicesConnection connection1) {
		this.iAgent = iAgent1;
		this.connection = connection1;
		logger = this.iAgent.IAgent_getModuleFeedback();
		// Built once here and reused by every processTrace call, so property changes made after
		// construction have no effect on this instance.
		httpClient = customOKHttpClient();
	}

	/**
	 * create and configure the OkHttpclient
	 */
	private OkHttpClient customOKHttpClient() {
		String httpProxyHost = iAgent.IAgent_getIndexedProperties()
				.getProperty(AGENTMANAGER_HTTPPROXY_HOST_PROPERTY, EMPTY_STR);
		int httpProxyPort = iAgent.IAgent_getIndexedProperties()
				.getIntProperty(AGENTMANAGER_HTTPPROXY_PORT_PROPERTY, 0);
		final String httpProxyUsername = iAgent.IAgent_getIndexedProperties()
				.getProperty(AGENTMANAGER_HTTPPROXY_USERNAME_PROPERTY, EMPTY_STR);
		final String httpProxyPassword = iAgent.IAgent_getIndexedProperties()
				.getProperty(AGENTMANAGER_HTTPPROXY_PASSWORD_PROPERTY, EMPTY_STR);
		int THREADS_SIZE = iAgent.IAgent_getIndexedProperties()
				.getIntProperty(TRACESTORE_THREADSSIZE_PROPERTY, DEFAULT_THREADS_SIZE);
		// Integer division: the default 100 threads gives 50 concurrent requests, 50 per host and
		// 50 pooled idle connections, and 101 threads also gives 50.
		int MAX_TOTAL_CONNECTIONS = THREADS_SIZE / 2;
		// The fixed pool runs the calls and their callbacks. Requests beyond the dispatcher limits
		// wait in its queue rather than failing.
		Dispatcher dispatcher = new Dispatcher(Executors.newFixedThreadPool(THREADS_SIZE, new CustomNameThreadFactory("TraceStorePool-")));
		dispatcher.setMaxRequests(MAX_TOTAL_CONNECTIONS);
		dispatcher.setMaxRequestsPerHost(MAX_TOTAL_CONNECTIONS);
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
		okHttpClientBuilder.connectTimeout(CONNECT_REQUEST_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		okHttpClientBuilder.readTimeout(CONNECT_ESTABLISH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		// Keeps up to MAX_TOTAL_CONNECTIONS idle connections alive for 60 seconds each, for reuse
		// by later batches.
		okHttpClientBuilder.connectionPool(new ConnectionPool(MAX_TOTAL_CONNECTIONS, 60, TimeUnit.SECONDS));
		// A proxy is set only when the host is non-empty and the port is positive; otherwise
		// connections go direct.
		if (httpProxyHost.length() > 0 && httpProxyPort > 0) {
			okHttpClientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyHost, httpProxyPort)));
		}
		// Checked independently of the proxy host. The authenticator is installed only when both
		// username and password are non-empty.
		if (httpProxyUsername.length() > 0 && httpProxyPassword.length() > 0) {
			Authenticator proxyAuthenticator = new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					// OkHttp calls this when the proxy challenges the request, and the retried
					// request carries Basic credentials in the proxy header.
					String credential = Credentials.basic(httpProxyUsername, httpProxyPassword);
					return response.request().newBuilder().header(PROXY_AUTHORIZATION_STR, credential).build();
				}
			};
			okHttpClientBuilder.proxyAuthenticator(proxyAuthenticator);
		}
		okHttpClientBuilder.dispatcher(dispatcher);
		
		try {
			// Use the platform's default trust managers for certificate validation
			TrustManager[] trustManagers = getTrustManagers();
			SSLSocketFactory sslSocketFactory = getSslSocketFactory(trustManagers);
			// Takes the first trust manager as the X509 one. Any exception here, including a
			// failed cast, lands in the catch below and leaves OkHttp's own TLS defaults in place.
			okHttpClientBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
		}catch (Exception e) {
			// fall back to the client's default TLS settings
		}
		return okHttpClientBuilder.build();
	}

	/**
	 * creates sslSocketFactory using the passed trusted managers
	 * 
	 * @param trustManagers
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 */
	private static SSLSocketFactory getSslSocketFactory(TrustManager[] trustManagers)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// A fresh context with null key managers, so the client presents no certificate of its own
		// and only verifies the server's certificate.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagers, new SecureRandom());
		return sslContext.getSocketFactory();
	}

	/**
	 * returns the Trustmanagers
	 */
	private static TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the JVM's default trusted certificates.
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}

	/**
	 * process traces to Tracestore service using API
	 */
	@Override
	public void processTrace(final List<TraceData> traceData) {
		try {

			// Fetched on every call, so each batch uses the URL and credential the connection
			// holds at that moment.
			APMServicesHostConnection hostConnection = connection.getApmServicesHostConnection();

			Request.Builder httpReq = new Request.Builder();
			httpReq.url(hostConnection.getConnectionURL("/tracestore/process"));

			// When the credential is null or empty, no Authorization header is sent at all.
			String token = connection.getCredential();
			if (token != null && !token.isEmpty()) {
				httpReq.addHeader(AUTH_HDR_STR, String.format(BEARER_TOKEN_STR, token));
			}
			httpReq.addHeader(CONTENTTYPE_HDR_STR, APPLICATION_JSON_STR);
			httpReq.addHeader(ACCEPT_HDR_STR, APPLICATION_JSON_STR);
			Gson gson = new Gson();
			// Wraps the list in a TraceDataCollection and serializes it with a new Gson instance
			// on each call.
			String jasonPayload = gson.toJson(new TraceDataCollection(traceData), TraceDataCollection.class);

			RequestBody body = RequestBody.create(MediaType.parse(APPLICATION_JSON_STR + ";charset=UTF-8"),
					jasonPayload);
			httpReq.post(body);

			// The debug output masks the token, showing only the header format with asterisks.
			if (logger.isDebugEnabled()) {
				if (token != null && !token.isEmpty())
					logger.debug(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> ##### tracestore " + AUTH_HDR_STR + " :"
							+ String.format(BEARER_TOKEN_STR, "****"));
				else
					logger.debug(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> ##### tracestore " + AUTH_HDR_STR
							+ " TOKEN not set. Will fallback to CloudProxy token");

				logger.debug(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> ##### tracestore URL :"
						+ hostConnection.getConnectionURL("/tracestore/process"));
				logger.debug(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> ##### tracestore Payload Size:"
						+ jasonPayload.length());
			}

			// enqueue returns at once, so processTrace never waits for the reply and never throws
			// for network errors. The outcome is handled only in the callback, on a dispatcher
			// pool thread.
			httpClient.newCall(httpReq.build()).enqueue(new Callback() {
				// Set when the callback object is created, just before enqueue, so the reported
				// time includes dispatcher queue wait as well as the round trip.
				private final long startTime = System.currentTimeMillis();
				// The batch size is read here, once, and every tally update in this callback uses
				// this value.
				private final int tracesSize = traceData.size();

				public void onFailure(Call call, IOException e) {
					// Transport failures such as timeouts or refused connections count every trace
					// in the batch as failed.
					tcdCompsDisplayFailureSize = tcdCompsDisplayFailureSize + (tracesSize);
					logger.error(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Failed request due to ", e);
				}

				public void onResponse(Call call, Response response) throws IOException {
					// try-with-resources closes the body on every path, which lets the connection
					// return to the pool.
					try (ResponseBody responseBody = response.body()) {
						if (!response.isSuccessful()) {
							logger.error(
									PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Unexpected HTTP status:" + response.message());
							logger.error(
									PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Response Message:" + responseBody.string());

							// Throwing here sends non-2xx responses to the catch below, which
							// counts the whole batch as failed; the body has already been consumed
							// by the error log.
							throw new IOException("Unexpected code " + response);
						}
						TraceProcessResponse tpResponse = new Gson().fromJson(responseBody.string(),
								TraceProcessResponse.class);
						// Partial success is possible. For example, 10 traces with 3 listed as
						// failed adds 7 to the success tally and 3 to the failure tally.
						int failedTracesCount = tpResponse.getFailedTraces().size();
						long endTime = System.currentTimeMillis() - startTime;
						tcdCompsDisplaySucessSize = tcdCompsDisplaySucessSize + (tracesSize - failedTracesCount);

						if (failedTracesCount > 0) {

							for (OperationFailure<String> ofObj : tpResponse.getFailedTraces()) {
								logger.info(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Failed Details - " + ofObj.getObject() + " :: "
										+ ofObj.getCode() + " :: " + ofObj.getMessage());
							}
							tcdCompsDisplayFailureSize = tcdCompsDisplayFailureSize + failedTracesCount;

						}
						if (logger.isDebugEnabled()) {
							
							logger.debug(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Stored trace data comps: "
									+ (tracesSize - failedTracesCount) + "/" + tracesSize + ", time: " + endTime
									+ " ms,  TotalSuccessComps: " + tcdCompsDisplaySucessSize
									+ ", TotalFailComps: " + tcdCompsDisplayFailureSize);
						} else if (++displayCount % 1L == 0) 
						{
							logger.info(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Stored trace data comps: "
									+ (tracesSize - failedTracesCount) + "/" + tracesSize + ", time: " + endTime
									+ " ms,  TotalSuccessComps: " + tcdCompsDisplaySucessSize
									+ ", TotalFailComps: " + tcdCompsDisplayFailureSize);
						}

					} catch (IOException e) {
						//Increment failure count for all in case of failure
						tcdCompsDisplayFailureSize = tcdCompsDisplayFailureSize + (tracesSize);
						// Covers the non-2xx case above and errors while reading the body; each
						// case adds the full batch size to the failure tally.
						logger.error(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Failed request due to ", e);
					 }
				}
			});

		} catch (Exception e) {
			//Increment failure count for all in case of failure
			tcdCompsDisplayFailureSize = tcdCompsDisplayFailureSize + (traceData.size());
			// Reached only for errors before enqueue, such as building the URL or serializing the
			// payload. Nothing was sent, so the whole batch counts as failed.
			logger.error(PREFIX_THREADNAME + Thread.currentThread().getId() + " -> Exception in posting traces -:", e);
		}

	}

}
