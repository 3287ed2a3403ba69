/*
 * OkHttp callback for metric registration. On failure it logs the request URL and the exception.
 * On any response it records the milliseconds since the handler was constructed as a
 * sustainability metric, without reading or closing the response.
 */
package com.ca.apm.agent.apmservices.client.metadata.register;

import com.ca.apm.agent.apmservices.client.sustainability.SustainabilityRecorder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MetricRegisterResponseHandler implements Callback{
    
    private final IModuleFeedbackChannel logger;
    /**
     * Set once at construction and never reset, so a handler only times correctly if it is created
     * just before its request.
     */
    private long startTime;

    public MetricRegisterResponseHandler(IModuleFeedbackChannel logger) {
        this.logger = logger;
        this.startTime = System.currentTimeMillis();
    }
    
    @Override
    public void onFailure(Call call, IOException e) {
        logger.error("Unable to register metric records. URL = " + call.request().url() + "  error: " + e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        long totalTime = System.currentTimeMillis() - startTime;
        SustainabilityRecorder.putMetric("|Metadata:Register Metric API Call Time(ms)", totalTime);
    }
}
