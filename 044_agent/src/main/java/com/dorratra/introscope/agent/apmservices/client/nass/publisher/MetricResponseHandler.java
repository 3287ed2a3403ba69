/*
 * Handles the NASS metric store HTTP reply, either as an OkHttp async callback or when called
 * directly by MetricPublisher in sync mode, and records the call time and the sent or failed
 * record count as sustainability counters. numRecordsLoaded starts as the batch size and is reset
 * to 0 on any non-200 reply, which is how the sync caller reads the result.
 */
package com.dorratra.introscope.agent.apmservices.client.nass.publisher;

import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MetricResponseHandler implements Callback {

    IModuleFeedbackChannel logger;
    String extensionName;
    public int numRecordsLoaded;
    long startTime;

    public MetricResponseHandler(IModuleFeedbackChannel logger, String extensionName, int numRecordsLoaded) {
        this.logger = logger;
        this.extensionName = extensionName;
        this.numRecordsLoaded = numRecordsLoaded;
        // The start time is taken at construction, so the reported call time also includes any
        // work between creating the handler and the reply arriving.
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failures are only logged; no counter is reported and numRecordsLoaded keeps
        // its initial value.
        logger.error("Unable to sent metric records. " + "URL = " + call.request().url() + "  " + "error: " + e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityMetricReporter.reportLongCounter("Agent Stats|Sustainability|APM Services Client|NASS:Metric Store API Call Time(ms)", totalTime);
        // Only exactly 200 counts as success; any other code, including other 2xx codes, takes the
        // failure branch.
        if (response.code() == 200) {
            if (logger.isDebugEnabled()) {
                logger.debug(extensionName + ": Successfully sent << " + numRecordsLoaded + " >> metric records");
            }
            SustainabilityMetricReporter.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS:Number of Metric Sent", numRecordsLoaded);
        } else {
            SustainabilityMetricReporter.reportIntCounter("Agent Stats|Sustainability|APM Services Client|NASS:Number of Metric Sent Failed", numRecordsLoaded);
            numRecordsLoaded = 0;
            logger.error("Unable to sent metric records. " + "HTTP RESPONSE CODE = " + response.code() + "  " + response.body());
        }
        // Closing the response releases its body and connection back to the client.
        if (response != null) {
            response.close();
        }
    }
}
