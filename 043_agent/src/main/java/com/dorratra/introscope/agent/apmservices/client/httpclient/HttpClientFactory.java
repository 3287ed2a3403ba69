/*
 * Supplies one shared OkHttp client, with a 30-second connect timeout and 120-second read and
 * write timeouts, and sends every request made through these static methods on it. The nested
 * holder class builds the client on first access, using trust managers from the platform default
 * trust store for TLS. Callers get a request builder from getRequestBuilder, then send the request
 * either synchronously or asynchronously. The duration of each send is reported as a
 * sustainability counter. A static connection flag lets checkConnection skip its probe once
 * setIsConnected(true) has been called.
 */
package com.dorratra.introscope.agent.apmservices.client.httpclient;

import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.ca.apm.agent.apmservices.client.utils.StringUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientFactory {

    /**
     * Shared by all callers; while true, checkConnection returns true without any network call,
     * until setIsConnected(false) resets it.
     */
    private static boolean isConnected = false;

    private HttpClientFactory() {
    }

    /**
     * Holder idiom: the JVM initializes this class once, on first use of httpClient, so the client
     * is created lazily and every thread sees the same instance.
     */
    private static class HTTPClientInstance {
        private final static OkHttpClient httpClient = HttpClientFactory.getHttpClient();
    }

    private static OkHttpClient getHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);

        // If the trust store or TLS context cannot be set up, the exception is swallowed and the
        // builder keeps OkHttp's default socket factory.
        try {
            final TrustManager[] trustManagers = getTrustManagers();
            final SSLSocketFactory sslSocketFactory = getSslSocketFactory(trustManagers);

            // Only the first trust manager is passed, cast to X509TrustManager, because this
            // OkHttp builder method takes the factory and its trust manager together.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        } catch (Exception ignore) {
        }

        return builder.build();
    }

    private static SSLSocketFactory getSslSocketFactory(TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers means the context presents no client certificate.
        sslContext.init(null, trustManagers, new SecureRandom());

        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        return sslSocketFactory;
    }

    // Trust managers backed by the platform's default trust store
    private static TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {

        final TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);

        return trustManagerFactory.getTrustManagers();
    }

    public static void executeRequestAsync(Request httpReq, Callback asyncCompletionHandler) {
        long starTime = System.currentTimeMillis();
        // The timer covers only handing the call to OkHttp's dispatcher, not the network exchange;
        // the callback runs later on a dispatcher thread.
        HTTPClientInstance.httpClient.newCall(httpReq).enqueue(asyncCompletionHandler);
        long totalTime = System.currentTimeMillis() - starTime;
        SustainabilityMetricReporter
                .reportLongCounter("Agent Stats|Sustainability|APM Services Client|NASS|HTTP Client:Requests Enqueue Time(ms)", totalTime);
    }

    public static Response executeRequestSync(Request httpReq) throws IOException {
        long starTime = System.currentTimeMillis();
        // Here the timer spans the whole blocking exchange up to the response headers; the caller
        // owns the returned Response and must close it.
        Response result = HTTPClientInstance.httpClient.newCall(httpReq).execute();
        long totalTime = System.currentTimeMillis() - starTime;
        SustainabilityMetricReporter
                .reportLongCounter("Agent Stats|Sustainability|APM Services Client|NASS|HTTP Client:Requests Enqueue Time(ms)", totalTime);
        return result;
    }

    public static boolean checkConnection(Request.Builder httpReq, String url) {
        if (isConnected) {
            return true;
        }
        // The caller's builder is changed in place into a HEAD request for url.
        httpReq.url(url);
        httpReq.head();
        // Any 2xx status counts as reachable, and any exception, including a timeout, yields
        // false; the result is not stored in isConnected.
        try (Response response = HTTPClientInstance.httpClient.newCall(httpReq.build()).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    public static Request.Builder getRequestBuilder(String credentials) {
        Request.Builder httpReq = new Request.Builder();
        // Null or empty credentials produce a request with no authorization header.
        if (!StringUtil.isEmpty(credentials)) {
            httpReq.addHeader("authorization", String.format("Bearer %s", credentials));
        }
        httpReq.addHeader("content-type", "application/json");
        return httpReq;
    }

    public static void setIsConnected(boolean isConnected) {
        HttpClientFactory.isConnected = isConnected;
    }
}
