/*
 * Serializes a batch of ingest records into a JSON body and posts it to the NASS metric value
 * store, either blocking or through an asynchronous callback. A MetricResponseHandler is created
 * for each call and reads the HTTP outcome. In the blocking path the publisher calls that handler
 * directly and returns the handler's record count. Errors are logged rather than thrown, so
 * callers get null instead of an exception.
 */
package com.ca.apm.agent.apmservices.client.nass.publisher;

import com.ca.apm.agent.apmservices.client.httpclient.APMServicesHostConnection;
import com.dorratra.introscope.agent.apmservices.client.httpclient.HttpClientFactory;
import com.ca.apm.agent.apmservices.client.nass.publisher.model.IngestRecord;
import com.ca.apm.agent.apmservices.client.nass.publisher.model.IngestRecords;
import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityRecorder;
import com.ca.apm.agent.apmservices.client.utils.APMServiceEndpointURL;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.google.gson.stream.JsonWriter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MetricPublisher {
    private static final String AUTH_HDR_STR = "Authorization";
    private APMServicesConnection apmServicesConnection;
    private IModuleFeedbackChannel logger;
    private String extensionName;


    public MetricPublisher(APMServicesConnection apmServicesConnection, IModuleFeedbackChannel logger, String extensionName) {
        this.apmServicesConnection = apmServicesConnection;
        this.logger = logger;
        this.extensionName = extensionName;
    }

    /**
     * For a synchronous call, returns the batch size on HTTP 200 and 0 on any other status.
     * Returns null when async is true, because the count is only known inside the callback. Also
     * returns null when any exception is caught.
     */
    public Integer publishMetricRecords(IngestRecords batchToLoad, boolean async) {
        Integer result = null;
        try {
            long startTime = System.currentTimeMillis();
            APMServicesHostConnection hostConnection = apmServicesConnection.getApmServicesHostConnection();

            Request.Builder httpReq = new Request.Builder();
            // add auth hdr if set
            if (apmServicesConnection.getCredential() != null && !apmServicesConnection.getCredential().isEmpty()) {
                httpReq.addHeader(AUTH_HDR_STR, String.format("Bearer %s", apmServicesConnection.getCredential()));
            }
            httpReq.addHeader("content-type", "application/json");
            httpReq.url(hostConnection.getConnectionURL("/nass/metricValue/store"));
            String postBody = createNASSValuePayload(batchToLoad);
            if (logger.isDebugEnabled()) {
                logger.debug("sending metric vales to  NASS :" + postBody);
            }

            // If serialization failed, postBody is null and this line throws, so the catch below
            // logs it and nothing is sent.
            httpReq.post(RequestBody.create(APMServiceEndpointURL.JSON, new String(postBody.getBytes(), Charset.forName("UTF-8"))));

            MetricResponseHandler metricResponseHandler = new MetricResponseHandler(logger, extensionName, batchToLoad.getSize());
            if (async) {
                HttpClientFactory.executeRequestAsync(httpReq.build(), metricResponseHandler);
            } else {
                Response response = HttpClientFactory.executeRequestSync(httpReq.build());
                // No Call exists in the blocking path, so null is passed; the handler reads only
                // the response and closes it.
                metricResponseHandler.onResponse(null, response);
                result = metricResponseHandler.numRecordsLoaded;
            }
            // For async sends this measures only building and dispatching the request; the handler
            // times the server round trip separately.
            long totalTime = System.currentTimeMillis() - startTime;
            SustainabilityRecorder.putMetric("|NASS:Metric Store Average Response Time(ms)", totalTime);

        } catch (Exception e1) {
            logger.error("Exception encountered when sending metric:  " + e1);
        }
        return result;
    }

    /**
     * Produces {"values":[...]} with one positional array per record: id, endTime, min, max,
     * value, count, interval. A numeric record "m1" with endTime 100, min 1, max 5, value 3, count
     * 2 and interval 15 becomes ["m1",100,1.0,5.0,3.0,2,15]. Returns null when writing fails.
     */
    public String createNASSValuePayload(IngestRecords records) {
        ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
        JsonWriter writer = null;

        try {
            writer = new JsonWriter(new OutputStreamWriter(jsonOut, "UTF-8"));
            writer.beginObject().name("values").beginArray();

            for (IngestRecord record : records.getValues()) {
                writer.beginArray();
                writer.value(record.getId());
                writer.value(record.getEndTime());
                if (record.getValue() instanceof Number) {
                    writer.value(asDouble(record.getMinValue()));
                    writer.value(asDouble(record.getMaxValue()));
                    writer.value(asDouble(record.getValue()));
                } else {
                    writer.value((String) null);
                    writer.value((String) null);
                    writer.value(record.getValue().toString().trim());
                }

                writer.value(record.getCount());
                writer.value(record.getInterval());
                writer.endArray();

            }
            // The flush pushes buffered output into jsonOut before it is read below.
            writer.endArray().endObject().flush();
        } catch (Exception ex) {
            logger.error("Error generating JSON metric registration payload for NASS Metrics", ex);
            return null;
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return jsonOut.toString();
    }

    /**
     * Widens any Number subtype to double so every numeric slot is written the same way.
     */
    double asDouble(Object o) {
        Double val = null;
        if (o instanceof Number) {
            val = ((Number) o).doubleValue();
        }
        return val;
    }

}
