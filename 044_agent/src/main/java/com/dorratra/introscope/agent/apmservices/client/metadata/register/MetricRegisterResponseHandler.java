/*
 * Times one metric registration call and handles failures as an OkHttp callback. The clock starts
 * when the handler is built. A failure logs the request URL and the error. A response reports the
 * elapsed milliseconds as a sustainability counter; the body is not read, so the caller must read
 * and close it.
 */
package com.dorratra.introscope.agent.apmservices.client.metadata.register;

import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MetricRegisterResponseHandler implements Callback {

	private final IModuleFeedbackChannel logger; // Logger to log info/error messages
	/**
	 * Set once in the constructor, so the reported time runs from handler creation to onResponse,
	 * including any work done between them.
	 */
	private long startTime;

	public MetricRegisterResponseHandler (IModuleFeedbackChannel logger) {
		startTime = System.currentTimeMillis();  // Start time
		this.logger = logger;
	}

	/**
	 * Error handling
	 **/
	@Override
	public void onFailure(Call call, IOException e) {
		logger.error("Unable to register metric records. URL = " + call.request().url() + "  error: " + e);
	}

	/**
	 * Reports the time elapsed since this handler was created
	 **/
	@Override
	public void onResponse(Call call, Response response) throws IOException {
		long totalTime = System.currentTimeMillis() - startTime;
		SustainabilityMetricReporter.reportLongCounter("Agent Stats|Sustainability|APM Services Client|NASS|Metadata:Register Metric API Call Time(ms)", totalTime);
	}

}
