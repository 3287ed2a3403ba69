/*
 * Handles POST requests carrying a JSON batch of metrics. The body is decoded into a
 * MetricFeedBundle by the base servlet's getPayload and checked by validateBundle. Each metric is
 * then recorded separately, and per-metric failures are gathered into one HttpServerError passed
 * to outputResult. Failures in decoding or validation go to outputInvalidResult instead. Elapsed
 * time is recorded in finally, so it is counted on both paths.
 */
package com.dorratra.introscope.epagent.http;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricServlet extends EPAgentBaseServlet {
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		try {
			MetricFeedBundle mfb = (MetricFeedBundle) getPayload(req, MetricFeedBundle.class);
			validateBundle(mfb);
			submitMetrics(res, mfb);
		} catch (Exception ex) {
			outputInvalidResult(res, ex);
			return;
		}
		finally {
			HttpServer.recordHit(System.currentTimeMillis() - start);
		}
	}
	/**
	 * Starts by assuming every entry succeeds and subtracts one per failure: with 5 metrics and 2
	 * failing, numCorrectMetrics ends at 3 and totalMetrics at 5.
	 */
	private void submitMetrics(HttpServletResponse res, MetricFeedBundle mfb) throws Exception {
		HttpServerError metricErrors = new HttpServerError(HttpServerError.INVALID_METRICS_MSG, HttpServerError.INVALID_METRICS_CODE);
		int numCorrectMetrics = 0;
		int totalMetrics = 0;
		boolean caughtMetricErrs = false;
		int indexCounter = 0;
		
	  	List<MetricFeedBundle.MetricInfo> metrics = mfb.getMetrics();
	  	// This exception propagates to doPost's catch and is reported through outputInvalidResult
	  	// as a request-level error.
	  	if (metrics == null)
	  		throw new RuntimeException("Missing keyword \"metrics\" in JSON payload");
	  	numCorrectMetrics = metrics.size();
	  	totalMetrics = numCorrectMetrics;

		for (MetricFeedBundle.MetricInfo m : mfb.getMetrics()) {
			try {
				if(m != null) {
					HttpServer.recordMetric(m.getName(), m.getType(), m.getValue());
				}
				else
				{
					// Decrementing here cancels the increment below, so the index counts only
					// non-null entries: in [a, null, b], b is reported at index 1.
					indexCounter--;
				}
			}
			catch (Exception ex) {
				numCorrectMetrics--;
				caughtMetricErrs = true;
				// Failures past the 100-error cap are still counted here even though
				// addMetricError does not store them.
				metricErrors.addMetricError(m.getName(), ex, indexCounter);
			}
			indexCounter++;
		}
		
		outputResult(res, metricErrors, caughtMetricErrs, numCorrectMetrics, totalMetrics);
	}
}
