/*
 * Serializes agent metric data into a JSON payload of per-metric value arrays and posts it to the
 * NASS metric store endpoint, either waiting for the reply or handing it to a callback.
 * publishMetricRecords builds the request from the shared APMServicesConnection's credential and
 * host URL, gets the body from createNASSValuePayload, and routes the reply through a
 * MetricResponseHandler sized to the input list. Records lacking an agent metric, a NASS metric id
 * or a data value are left out of the payload, yet the handler is still given the full list size.
 * Only the synchronous path can return a nonzero count; the async path returns 0 whatever the
 * outcome.
 */
package com.dorratra.introscope.agent.apmservices.client.nass.publisher;

import com.google.gson.stream.JsonWriter;
import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.ca.apm.agent.apmservices.client.utils.APMServiceEndpointURL;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class MetricPublisher {
    private APMServicesConnection apmServicesConnection;
    private IModuleFeedbackChannel logger;
    private String extensionName;

    public MetricPublisher(APMServicesConnection connection, IModuleFeedbackChannel logger, String extensionName) {
        this.apmServicesConnection = connection;
        this.logger = logger;
        this.extensionName = extensionName;
    }

    /**
     * The result is the count the handler reports as loaded. In sync mode that is the list size on
     * HTTP 200 and 0 on any other code. In async mode, or when any exception is caught, it is 0. A
     * ConnectException clears the factory's shared connected flag without logging, while other
     * exceptions are logged.
     */
    public Integer publishMetricRecords(List<AgentMetricData> agentMetricDataList, boolean async) {
        Integer result = 0;
        try {
            long startTime = System.currentTimeMillis();
            APMServicesHostConnection hostConnection = apmServicesConnection.getApmServicesHostConnection();
            Request.Builder httpReq = HttpClientFactory.getRequestBuilder(apmServicesConnection.getCredential());
            httpReq.url(hostConnection.getConnectionURL("/nass/metricValue/store"));

            String postBody = createNASSValuePayload(agentMetricDataList);
            logger.debug("sending metric vales to  NASS :" + postBody);
            // If payload creation failed and returned null, getBytes throws here and the generic
            // catch below logs it, so no request is sent.
            httpReq.post(okhttp3.RequestBody.create(APMServiceEndpointURL.JSON, new String(postBody.getBytes(), Charset.forName("UTF-8"))));

            // The handler is given the input list size, not the number of records actually written
            // to the payload.
            MetricResponseHandler metricResponseHandler = new MetricResponseHandler(logger, extensionName,
                    agentMetricDataList.size());
            if (async) {
                HttpClientFactory.executeRequestAsync(httpReq.build(), metricResponseHandler);
            } else {
                Response response = HttpClientFactory.executeRequestSync(httpReq.build());
                // onResponse never reads its Call argument, so the sync path reuses the callback
                // logic with null in its place.
                metricResponseHandler.onResponse(null, response);
                result = metricResponseHandler.numRecordsLoaded;
            }
            // This timing covers payload building plus, in sync mode, the full round trip; in
            // async mode it covers only the enqueue.
            long totalTime = System.currentTimeMillis() - startTime;
            SustainabilityMetricReporter.reportLongCounter("Agent Stats|Sustainability|APM Services Client|NASS:Metric Store Average Response Time(ms)", totalTime);
        } catch (java.net.ConnectException ce) {
            HttpClientFactory.setIsConnected(false);
        } catch (Exception e) {
            logger.error("Exception encountered when sending metric:  " + e);
        }
        return result;
    }

    /**
     * Produces {"values":[[id, endSec, min, max, value, count, interval], ...]} and returns null
     * if writing fails; an empty list yields {"values":[]}. Example: a numeric record with id
     * "abc", stop time 90500 ms, value "12", count 3 and period 15 s becomes
     * ["abc",90,12.0,12.0,12.0,3,15].
     */
    public String createNASSValuePayload(List<AgentMetricData> agentMetricDataList) {
        try (ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(jsonOut, "UTF-8");
                JsonWriter writer = new JsonWriter(osw)) {
            writer.beginObject().name("values").beginArray();

            for (AgentMetricData record : agentMetricDataList) {

                AgentMetric metric = record.getAgentMetric();
                if (metric == null) {
                    logger.error("Null agent metric found, skipping metric " + record.getAttributeName());
                    continue;
                }

                String nassMetricId = metric.getfNassMetricID();
                // Ids that are empty strings are skipped as well as null ones.
                if (nassMetricId == null || nassMetricId.isEmpty()) {
                    logger.error("Null NASS metric found, skipping metric " + record.getAttributeName());
                    continue;
                }

                IMetricDataValue data = record.getDataValue();
                // Records with no data value are dropped silently, with no log line.
                if (data == null)
                    continue;

                long endTime = record.getTimeslicedValue().getStopTimestampInMillis();
                logger.debug("endTime NASS Metrics: " + endTime + " for metric id: " + nassMetricId + " name: " + record.getAttributeName());

                String value = data.getValueAsString();
                long count = data.getDataPointCount();
                int interval = record.getFrequency().getPeriodInSeconds();
                // Milliseconds become whole seconds by truncation, so 90500 gives 90. A stop time
                // of zero or less falls back to the current wall-clock second.
                if (endTime <= 0) {
                    endTime = System.currentTimeMillis() / 1000;
                } else {
                    endTime = endTime / 1000;
                }
                
                
                writer.beginArray();
                writer.value(nassMetricId);
                writer.value(endTime);
                
                // Numeric types send the same parsed number as min, max and value; text that
                // cannot be parsed becomes 0.0 through asDouble.
                if (!isStringType(data.getType())) {
                    double doubleValue = asDouble(value); // minvalue
                    writer.value(doubleValue);
                    writer.value(doubleValue); // maxvalue
                    writer.value(doubleValue); // value
                } else {
                    writer.value((String)null); // minvalue
                    writer.value((String)null); // maxvalue
                    writer.value(value.trim()); // value
                }
                
                writer.value(count);
                writer.value(interval);
                writer.endArray();
             
                
            }

            writer.endArray()
                  .endObject();
            // Flushing pushes the writer's buffered characters through the OutputStreamWriter into
            // the byte stream before it is read; without it the returned string could be cut
            // short.
            writer.flush();

            return jsonOut.toString("UTF-8");
        } catch (Exception ex) {
            logger.error("Error generating JSON metric registration payload for NASS Metrics", ex);
            return null;
        }
    }
    
    /**
     * Logs and returns 0 for text that Double.parseDouble rejects, so one bad value does not abort
     * the whole payload.
     */
    private double asDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch(NumberFormatException e) {
            logger.error("Error parsing value to double: " + value, e);
            return 0d;
        }
    }

    // metric data value types that carry string values
    boolean isStringType(int type) {

        // The match is exact against five fixed codes; any other code, including an unknown one,
        // is treated as numeric.
        if (type == 21 || type == 5
                || type == 8197 || type == 4101
                || type == 8453) {
            return true;
        }

        return false;
    }

}
