/*
 * Gives agent metrics their backend metric ids through a synchronous HTTP registration. register
 * turns each metric that has no id yet into a NASSMetric and maps it back to its AgentMetric in
 * metricIdCache. It then sends the metrics in chunks through registerMetadata, which builds a JSON
 * payload with createNASSRegistrationPayload, posts it and parses the reply. updateAgentMetric
 * writes each returned id onto the matching AgentMetric. metricIdCache is filled and emptied
 * within one register call, so calls that overlap on the same instance share and clear each
 * other's entries.
 */
package com.dorratra.introscope.agent.apmservices.client.metadata.register;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.dorratra.introscope.agent.IAgent;
import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.ca.apm.agent.apmservices.client.metadata.register.model.RegisteredMetric;
import com.dorratra.introscope.agent.apmservices.client.metadata.register.model.RegisteredMetrics;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.dorratra.introscope.agent.apmservices.client.service.APMServicesClientAPIService;
import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.ca.apm.agent.apmservices.client.utils.APMServiceEndpointURL;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.ca.apm.agent.apmservices.client.utils.StringUtil;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MetricRegistrar {

    private IAgent agent;
    private IModuleFeedbackChannel logger;
    /**
     * Keyed by the NASSMetric that is sent, so a returned metric can be matched to its AgentMetric
     * by equality. It is emptied at the end of every register call.
     */
    private ConcurrentHashMap<NASSMetric, AgentMetric> metricIdCache; // Cache used to register metrics and save the returned metricId along with metric
    private static final long CACHE_SIZE = 1000000;
    private static final long DEFAULT_AGE = 30;

    protected final APMServicesConnection connection; // APMServices Host connection
    /**
     * Stored by the constructor but not read by any method here.
     */
    String extensionName;

    public MetricRegistrar(APMServicesConnection connection, IAgent agent, String extensionName){
        this.connection = connection;
        this.agent=agent;
        this.extensionName=extensionName;
        this.metricIdCache = new ConcurrentHashMap<>();
        // The logger comes from the agent, so the agent must be non-null when this is constructed.
        this.logger = agent.IAgent_getModuleFeedback();
    }
    /*
    Register the list of given agent metric and update the cache with metricId
     */
    public void register(String hostAgentProcessName, Collection<AgentMetricData> batch, boolean firstTimeSlice) {
        // Holds the metrics to send in batch order, while metricIdCache maps each one back to its
        // AgentMetric so the returned ids can be written onto them.
        List<NASSMetric> metricsToRegister = new ArrayList<>();

        // Create metrics to be published as a new call is needed. Metrics have to be registered with the backend and return the metricId used to
        // publish data. This metricId is placed in the Agent Metric so that it will be available for all calls.
        // If a metric does have metricId, it will not call the backend, the publisher will take provided metric.
        for (AgentMetricData metricData: batch) {
            AgentMetric metric = metricData.getAgentMetric();
            // Metrics that already carry an id are skipped, so each metric is registered only
            // until an id is stored on it.
            if (metric == null || metric.getfNassMetricID() != null) continue;
            String attributePath = metric.getAgentMetricPrefix().toString();
            String attributeName = metric.getAttributeName();
            int metricType = metric.getAttributeType();
            metricData.getDataValue().getStopTimestampInMillis();
            metricData.getDataValue().getValueAsString();
            metricData.getFrequency().getPeriodInSeconds();
            // The path joins prefix and name with a colon, for example "GC Heap" and "Bytes" give
            // "GC Heap:Bytes". An empty prefix gives just "Bytes", with no leading colon.
            attributePath = StringUtil.isEmpty(attributePath) ? attributeName : attributePath + ":" + attributeName;

            NASSMetric nassMetric = new NASSMetric(hostAgentProcessName, metricType, attributePath);
            metricsToRegister.add(nassMetric);
            // put replaces the value for an equal NASSMetric, so if two AgentMetrics map to the
            // same key, only the last one gets the id.
            metricIdCache.put(nassMetric, metric);
        }

        // Splits the list into chunks of BATCH_TO_PROCESS. With a chunk size of 500, 1200 metrics
        // give ceil(2.4) = 3 requests covering 0–500, 500–1000 and 1000–1200. An empty list gives
        // zero requests, and the cache is then cleared.
        int totalBatches = (int) Math.ceil((double) metricsToRegister.size() / APMServicesClientAPIService.BATCH_TO_PROCESS);
        for (int batchToRegister = 0; batchToRegister < totalBatches; batchToRegister++) {
            int start = batchToRegister * APMServicesClientAPIService.BATCH_TO_PROCESS;
            int end = Math.min(start + APMServicesClientAPIService.BATCH_TO_PROCESS, metricsToRegister.size());
            // subList is a view of metricsToRegister, and that list is not changed while the view
            // is in use.
            List<NASSMetric> currentBatch = metricsToRegister.subList(start, end);
            RegisteredMetrics registeredMetrics = registerMetadata(currentBatch, firstTimeSlice);
            // registerMetadata returns an empty result on any failure, so a failed chunk just
            // leaves its metrics without ids. They are tried again on the next register call.
            updateAgentMetric(registeredMetrics.getMetrics());
        }
        //clear the cache
        metricIdCache.clear();
    }

    /**
     * A returned metric gets its id only if it equals a key put into metricIdCache in register.
     * Otherwise an error is logged, and the entry is still traced.
     */
    private void updateAgentMetric(Collection<RegisteredMetric> registeredMetrics) {
        for (RegisteredMetric registeredMetric: registeredMetrics) {
            AgentMetric metric = metricIdCache.get(registeredMetric.getMetric());
            if (metric != null) {
                metric.setfNassMetricID(registeredMetric.getId());
            } else {
                logger.error("Unable to update metricId for " + registeredMetric.getMetric().toString());
            }

            if (logger.isTraceEnabled()) logger.trace("Cache entry added:: " + registeredMetric.getMetric().toString());
        }
    }

    /**
     * Register and get the details about the registered metrics and metric ids
     * @param metricsToRegister : metrics to be registerd with backend
     * @return registered metric list
     */
    protected RegisteredMetrics registerMetadata(Collection<NASSMetric> metricsToRegister, boolean firstTimeSlice) {
        // An empty result is returned for empty input, for payload errors and for failed calls, so
        // callers never get null.
        RegisteredMetrics metricsRegistered = new RegisteredMetrics();
        if (metricsToRegister==null || metricsToRegister.isEmpty()) {
            return metricsRegistered;
        }
        // createNASSRegistrationPayload returns null if serialization fails, and the check below
        // then returns the empty result.
        String jsonPayload = createNASSRegistrationPayload(metricsToRegister);
        if (StringUtil.isEmpty(jsonPayload)) {
            return metricsRegistered;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("NASS Metadata Payload to register :" + jsonPayload);
        }
        Request.Builder httpReq = HttpClientFactory.getRequestBuilder(connection.getCredential());
        APMServicesHostConnection hostConnection = connection.getApmServicesHostConnection();
        httpReq.url(hostConnection.getConnectionURL("/metadata/registerMetric"));
        // The registration URL is logged only for the first time slice, while the count and start
        // time are logged on every call.
        if (firstTimeSlice) {
            logger.info("Nass Metric registration URL :" + hostConnection.getConnectionURL("/metadata/registerMetric"));
        }
        logger.info("Nass Metric registration count :" + metricsToRegister.size());
        logger.info("Nass Metric registration start time :" + System.currentTimeMillis());
        if (logger.isDebugEnabled()) {
            // Only a masked placeholder is logged, never the real credential.
            logger.debug("authorization :" + String.format("Bearer %s", "****"));
        }
        Response response = null;
        try {

            if (jsonPayload != null) {
                // Encodes the payload to UTF-8 bytes and decodes it back, which gives the same
                // string as the request body.
                httpReq.post(RequestBody.create(APMServiceEndpointURL.JSON, new String(jsonPayload.getBytes(Charset.forName("UTF-8")), Charset.forName("UTF-8"))));
            }
            // Created just before the synchronous call, so the reported time covers the request
            // execution. onResponse is called directly with a null Call, which it does not use.
            MetricRegisterResponseHandler metricRegisterResponseHandler = new MetricRegisterResponseHandler(logger);
            response = HttpClientFactory.executeRequestSync(httpReq.build());
            metricRegisterResponseHandler.onResponse(null, response);
            // Only status 200 is parsed. Any other status logs the error body and counts every
            // metric in this chunk as a failed registration.
            if (response.code() == 200) {
                String responseJSON = response.body().string();
                if (StringUtil.isNotBlank(responseJSON)) {
                    Gson gson = new Gson();
                    // Gson fills RegisteredMetrics from a JSON object whose "metrics" array holds
                    // RegisteredMetric entries.
                    metricsRegistered = gson.fromJson(responseJSON, RegisteredMetrics.class);
                    SustainabilityMetricReporter
                            .reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Number of Metric Register", metricsRegistered.getMetrics().size());

                } else {
                    logger.warn("Bulk registration of metrics failed empty response");
                    SustainabilityMetricReporter.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Number of Metric Register Failed", metricsToRegister.size());
                }
                logger.info("Nass Metric registration end time :" + System.currentTimeMillis());
            } else {
                logger.error("Cannot bulk register Metrics : HTTP Status code = " + response.code() + " Status Text: " + response.message() + " " + response.body().string());
                SustainabilityMetricReporter.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Number of Metric Register Failed", metricsToRegister.size());
            }
        } catch (ConnectException ce) {
            // Unexpected error - server may not be available
            HttpClientFactory.setIsConnected(false);//set state as HUP
        } catch (Exception e) {
            logger.error("Exception encountered when trying to bulk register Metrics.", e);
        } finally {
            // Closing here releases the response whether parsing succeeded, failed or threw.
            if(response != null) response.close();
        }
        return metricsRegistered;
    }

    /**
     *  Builds a JSON string to be sent to register metadata
     *
     *  @param  metricsToRegister  the data to include in the JSON formatting
     *
     *  @return the JSON formatted string.
     */
    private String createNASSRegistrationPayload(Collection<NASSMetric> metricsToRegister)  {

        // Writes {"metrics":[{"sourceName":…,"type":…,"attributeName":…},…]} into memory. Both the
        // writer and the stream are closed by try-with-resources after the string has been taken.
        try (ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
             JsonWriter writer = new JsonWriter(new OutputStreamWriter(jsonOut, "UTF-8"))) {
            writer.beginObject().name("metrics").beginArray();

            for (Iterator<NASSMetric> iter = metricsToRegister.iterator(); iter.hasNext(); ) {
                NASSMetric metric = iter.next();

                String attributeName = metric.getAttributeName();
                // Metrics with a null or empty name are left out. If all are left out, the payload
                // is still {"metrics":[]}.
                if (attributeName != null && !attributeName.isEmpty()) {
                    // Only one leading colon is removed: ":Heap" becomes "Heap", and "::Heap"
                    // becomes ":Heap".
                    if(attributeName.startsWith(":")) attributeName = attributeName.substring(1);
                    writer.beginObject();

                    writer.name("sourceName").value(metric.getSourceName());
                    writer.name("type").value(metric.getType());
                    writer.name("attributeName").value(attributeName);

                    writer.endObject();
                }
            }

            writer.endArray().endObject();
            // flush pushes the buffered characters into jsonOut before it is read; without it the
            // string could be cut short.
            writer.flush();
            return jsonOut.toString("UTF-8");
        } catch (Exception ex) {
            logger.error("Error generating JSON metric registration payload for NASS Metrics", ex);
        }

        // Reached only after an exception was logged; registerMetadata treats null as "nothing to
        // send".
        return null;
    }
}
