/*
 * Registers NASS metrics with the metadata service and stamps each MetricData in a batch with its
 * metric id. register checks a cache keyed by NASSMetric and sends only the misses as one JSON
 * POST to /metadata/registerMetric on the connection's host. It then stores the returned ids in
 * the cache and copies ids from the cache back onto the batch. The cache lives in a process-wide
 * holder, so every MetricRegistrar shares one cache, built once. A failed registration leaves the
 * misses uncached, so they are sent again if they appear in a later batch.
 */
package com.ca.apm.agent.apmservices.client.metadata.register;

import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.ca.apm.agent.apmservices.client.metadata.register.model.RegisteredMetric;
import com.ca.apm.agent.apmservices.client.metadata.register.model.RegisteredMetrics;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricData;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityRecorder;
import com.ca.apm.agent.apmservices.client.utils.APMServiceEndpointURL;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.ca.apm.agent.apmservices.client.utils.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * MetricRegistrar registers metric with the APM Services Metadata service. It uses
 * a shared cache of registered metrics so that it can determine
 * which metric records need to be registered at a given extension's request.
 */
public class MetricRegistrar {

    private IAgent agent;
    private IModuleFeedbackChannel logger;
    /**
     * Points at the holder's shared cache. It is null until initCache runs, and stays null if the
     * holder was given a non-positive size or age.
     */
    private Cache<NASSMetric, String> metricIdCache;

    /**
     * Defaults that the constructor passes to initCache: up to 1,000,000 entries, each expiring 30
     * minutes after its last access.
     */
    private static final long CACHE_SIZE = 1000000;
    private static final long DEFAULT_AGE = 30;
    private static final String AUTH_HDR_STR = "Authorization";
    /**
     * Supplies the credential and the host connection, both read again on each registerMetadata
     * call.
     */
    protected final APMServicesConnection connection;
    String extensionName;

    /**
     * Lazily built singleton that owns the one cache shared by every MetricRegistrar. Its
     * parameters matter only until that cache exists.
     */
    private static class MetricCacheHolder {
        private static final MetricCacheHolder INSTANCE = new MetricCacheHolder();
        private Cache<NASSMetric, String> metricIdCache;
        private IModuleFeedbackChannel logger;
        private long cacheSize;
        private long cacheAgeInMinute;
        private IAgent agent;

        public static MetricCacheHolder getInstance() {
            return INSTANCE;
        }

        /**
         * Overwrites the parameters on every call, but initializeCache ignores them once the cache
         * is built, so the first successful build fixes the size and age. agent must be non-null
         * here.
         */
        public void setParameters(long cacheSize, long cacheAgeInMinute, IAgent agent) {
            this.cacheSize = cacheSize;
            this.cacheAgeInMinute = cacheAgeInMinute;
            this.agent = agent;
            logger = agent.IAgent_getModuleFeedback();
        }

        /**
         * Returns null while the parameters are unset or non-positive, because initializeCache
         * then builds nothing. getCount reports 0 in that case.
         */
        public Cache getMetricCache() {
            if (metricIdCache == null) {
                initializeCache();
            }
            return metricIdCache;
        }

        /**
         * Synchronized and re-checking for null, so two threads that both saw a null cache in
         * getMetricCache still build it only once. The size and age tests short-circuit before
         * agent is used, so an unset holder never touches a null agent.
         */
        private synchronized void initializeCache() {
            if (metricIdCache == null && cacheSize > 0 && cacheAgeInMinute > 0) {
                logger = agent.IAgent_getModuleFeedback();
                RemovalListener<NASSMetric, String> removalListener = new RemovalListener<NASSMetric, String>() {
                    @Override
                    public void onRemoval(RemovalNotification<NASSMetric, String> removal) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("MetricId Cache entry " + removal.getCause().name()
                                                + "In Thread: " + Thread.currentThread().getName());
                        }
                        // Every removal counts as one unit, whatever its cause: size eviction,
                        // expiry, or replacement of an existing key by put.
                        SustainabilityRecorder.putMetric("|Metadata:Number of Register MetricId Cache Entry Removed", 1L);
                    }
                };
                // expireAfterAccess means each lookup in register resets an entry's timer. A
                // metric seen at least once per cacheAgeInMinute stays cached until size eviction
                // removes it.
                metricIdCache = CacheBuilder.newBuilder().maximumSize(cacheSize)
                                    .recordStats()
                                    .expireAfterAccess(cacheAgeInMinute, TimeUnit.MINUTES)
                                    .removalListener(removalListener)
                                    .build();
                logger.info("MetricId Cache created: " + Thread.currentThread().getName());
            }
        }
        
    }

    /**
     * Acts only on an instance's first call. A later registrar still calls setParameters, but it
     * receives the cache that already exists.
     */
    public void initCache(long cacheSize, long cacheAgeInMinute, IAgent agent) {
        if (metricIdCache == null) {
            MetricCacheHolder.getInstance().setParameters(cacheSize, cacheAgeInMinute, agent);
            metricIdCache = MetricCacheHolder.getInstance().getMetricCache();
        }
    }       

    /**
     * MetricRegistrar constructor
     *
     * @param connection connection to the APM Services
     * @param agent
     * @param extensionName // specific extension asking to be registered
     */
    public MetricRegistrar(APMServicesConnection connection, IAgent agent, String extensionName) {
        this.connection = connection;
        this.agent = agent;
        this.extensionName = extensionName;
        // Runs before logger is assigned. initCache uses only the holder's own logger, so this
        // order does not matter here.
        initCache(CACHE_SIZE, DEFAULT_AGE, agent);
        logger = agent.IAgent_getModuleFeedback();
    }     

    /**
     * Register metric records in the batch argument unless they are determined to have been previously registered.
     *
     * @param batch collection of MetricData objects to be registered
     */
    public void register(Collection<MetricData> batch) {
        // Collects the cache misses. For an empty batch this list stays empty, and
        // registerMetadata then returns without any HTTP call.
        List<NASSMetric> metricsToRegister = new ArrayList<>();
        for (MetricData entry : batch) {
            NASSMetric metricToRegister = entry.getMetric();
            // First check if the metric record has already been registered
            if (lookupMetricIdInCache(metricToRegister) == null) {
                metricsToRegister.add(metricToRegister);
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Cache entry accessed:: " + metricToRegister.toString());
                }
            }
        }        
        // When registration fails before a response is parsed, the result is empty, so updateCache
        // adds nothing and the misses get no id.
        RegisteredMetrics registeredMetrics = registerMetadata(metricsToRegister);
        updateCache(registeredMetrics.getMetrics());
        // Update the metric records of the batch itself with the ids found in the cache, so that
        // no metric record in the batch goes out to NASS without its metric id.
        for (MetricData entry : batch) {
            // The id is looked up again rather than taken from the response, so earlier hits and
            // newly registered metrics are stamped the same way. Entries still missing from the
            // cache keep their current id, because setMetricId is not called for them.
            String metricId = lookupMetricIdInCache(entry.getMetric());
            if (metricId != null) {
                entry.setMetricId(metricId);
                if (logger.isTraceEnabled()) {
                    logger.trace("Cache entry accessed:: " + entry.getMetric().toString());
                }
            }
        }        
    }    

    /**
     * Update cache with newly registered items.
     *
     * @param registeredMetrics the NASS metric records that were newly registered with Metadata Service
     */
    private void updateCache(Collection<RegisteredMetric> registeredMetrics) {
        for (RegisteredMetric registeredMetric : registeredMetrics) {
            // put replaces any earlier id for an equal metric, and the removal listener counts
            // that replacement too.
            metricIdCache.put(registeredMetric.getMetric(), registeredMetric.getId());
            if (logger.isTraceEnabled()) {
                logger.trace("Cache entry added:: " + registeredMetric.getMetric().toString());
            }
        }        
    }

    /**
     * Register all metrics in the collection with the APM Services metadata service.
     *
     * @param metricsToRegister the NASS metricsToRegister to be registered
     * @return The metricsRegistered returned from the registration process
     */
    protected RegisteredMetrics registerMetadata(Collection<NASSMetric> metricsToRegister) {
        // Returned as-is on the early exits, so those paths give an empty result rather than null.
        RegisteredMetrics metricsRegistered = new RegisteredMetrics();
        
        if (metricsToRegister == null || metricsToRegister.isEmpty()) {
            return metricsRegistered;
        }

        // Create a payload, which is the underlying structure containing the request data
        String jsonPayload = createNASSRegistrationPayload(metricsToRegister);
        if (StringUtil.isEmpty(jsonPayload)) {
            return metricsRegistered;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("NASS Metadata Payload to register :" + jsonPayload);
        }
        String responseJSON = null;
        Request.Builder httpReq = new Request.Builder();
        // Setting HTTP authorization header for the metadata call
        if (connection.getCredential() != null && !connection.getCredential().isEmpty()) {
            httpReq.addHeader(AUTH_HDR_STR, String.format("Bearer %s", connection.getCredential()));
        }
        httpReq.addHeader("content-type", "application/json");
        APMServicesHostConnection hostConnection = connection.getApmServicesHostConnection();
        httpReq.url(hostConnection.getConnectionURL("/metadata/registerMetric"));
        if (logger.isDebugEnabled()) {
            if (connection.getCredential() != null && !connection.getCredential().isEmpty()) {
                logger.debug("Authorization Header :Bearer ****");
            } else {
                logger.debug("Authorization TOKEN not set. Will fallback to CloudProxy token");
            }
            logger.debug("URL :" + hostConnection.getConnectionURL("/metadata/registerMetric"));
        }
        Response response = null;
        try {
            if (jsonPayload != null) {
                httpReq.post(RequestBody.create(APMServiceEndpointURL.JSON, new String(jsonPayload.getBytes(Charset.forName("UTF-8")),
                                                                                       Charset.forName("UTF-8"))));
            }
            // The handler only records the call time of the synchronous request
            MetricRegisterResponseHandler metricRegisterResponseHandler = new MetricRegisterResponseHandler(logger);
            // Blocking call. The handler was created just before it, so the time it records spans
            // this request.
            response = HttpClientFactory.executeRequestSync(httpReq.build());
            // Called directly with a null Call. Its onResponse reads only the clock, so the null
            // is never dereferenced.
            metricRegisterResponseHandler.onResponse(null, response);
    
            // Only 200 counts as success. Any other code, including other 2xx codes, is logged
            // with the response body and counts every metric in the payload as failed.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                responseJSON = response.body().string();
                if (StringUtil.isNotBlank(responseJSON)) {
                    Gson gson = new Gson();
                    // Gson maps the body onto RegisteredMetrics, whose entries pair each metric
                    // with the id that updateCache stores.
                    metricsRegistered = gson.fromJson(responseJSON, RegisteredMetrics.class);
                    SustainabilityRecorder.putMetric("|Metadata:Number of Metric Register", metricsRegistered.getMetrics().size());
                } else {
                    logger.warn("Bulk registration of metrics failed empty response");
                    SustainabilityRecorder.putMetric("|Metadata:Number of Metric Register Failed", metricsToRegister.size());
                }
             } else {
                logger.error("Cannot bulk register Metrics : HTTP Status code = " + response.code()
                                     + " Status Text: " + response.message() + " " + response.body().string());
                SustainabilityRecorder.putMetric("|Metadata:Number of Metric Register Failed", metricsToRegister.size());
            }
        } catch (Exception e) {
            logger.error("Exception encountered when trying to bulk register Metrics.", e);
            return metricsRegistered;
        } finally {
            // Runs on success, error and exception paths alike, so the OkHttp response is always
            // closed once it exists.
            if (response != null) {
                response.close();
            }
        }

        return metricsRegistered;
    }


    /**
     * Builds {"metrics":[{"sourceName":...,"type":...,"attributeName":...}, ...]} with one object
     * per metric, in iteration order. It returns null if writing fails.
     */
    private String createNASSRegistrationPayload(Collection<NASSMetric> metricsToRegister) {
        ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();

        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(jsonOut, "UTF-8"));
            writer.beginObject().name("metrics").beginArray();

            for (NASSMetric metric : metricsToRegister) {
                writer.beginObject();
                writer.name("sourceName").value(metric.getSourceName());
                writer.name("type").value(metric.getType());
                writer.name("attributeName").value(metric.getAttributeName());
                writer.endObject();
            }
            // The flush pushes characters buffered in the OutputStreamWriter into jsonOut, so the
            // bytes read below hold the whole document.
            writer.endArray().endObject().flush();
        } catch (Exception ex) {
            logger.error("Error generating JSON metric registration payload for NASS Metrics", ex);
            return null;
        } finally {
            // A failure while closing is only logged, so the payload already in jsonOut is still
            // returned.
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return new String(jsonOut.toByteArray(), Charset.forName("UTF-8"));
    }

    /**
     * Lookup the metric in the metricIdCache to check if it has already been registered.
     *
     * @param metric the metric record to check
     * @return the cached metric id, or null if the metric is not cached
     */
    private String lookupMetricIdInCache(NASSMetric metric) {
        return metricIdCache.getIfPresent(metric);
    }
    
    /**
     * Reports the size of the cache shared by all registrars, or 0 if no registrar has built it
     * yet.
     */
    public static long getCount(){
        Cache cache = MetricCacheHolder.getInstance().getMetricCache();
        if (cache != null) {
            return cache.size();
        }
        return 0;
    }
}
