/*
 * Interprets the NASS store response for one batch. It times the call from its own construction,
 * counts the batch as sent on HTTP 200 or as failed otherwise, and closes the response.
 */
package com.ca.apm.agent.apmservices.client.nass.publisher;

import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityRecorder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MetricResponseHandler implements Callback {

    /**
     * Starts as the batch size. It is reset to 0 on a non-200 status, which is the value the
     * synchronous publisher returns.
     */
    int numRecordsLoaded;
    IModuleFeedbackChannel logger;
    String extensionName;
    long startTime;

    public MetricResponseHandler(IModuleFeedbackChannel logger, String extensionName, int numRecordsLoaded) {
        this.logger = logger;
        this.extensionName = extensionName;
        this.numRecordsLoaded = numRecordsLoaded;
        startTime = System.currentTimeMillis();

    }

    @Override
    public void onFailure(Call call, IOException e) {
        logger.error("Unable to sent metric records. URL = " + call.request().url() + "  error: " + e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityRecorder.putMetric("|NASS:Metric Store API Call Time(ms)", totalTime);
        if (response.code() == 200) {
            // Batches from the sustainability extension itself are left out of the sent-metric
            // count and the debug log.
            if (!"APMServicesSustainability".equals(extensionName)) {
                if (logger.isDebugEnabled())
                    logger.debug(extensionName + ": Successfully sent << " + numRecordsLoaded + " >> metric records");
                SustainabilityRecorder.putMetric("|NASS:Number of Metric Sent", numRecordsLoaded);
            }
        } else {
            SustainabilityRecorder.putMetric("|NASS:Number of Metric Sent Failed", numRecordsLoaded);
            numRecordsLoaded = 0;
            logger.error("Unable to sent metric records. HTTP RESPONSE CODE = " + response.code() + "  " + response.body());
        }
        if (response != null)
            response.close();
    }
}
