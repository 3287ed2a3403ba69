/*
 * Runs a register-then-publish flow for a batch of agent metrics. sendBatchMetric first registers
 * the metrics through the metadata API under a full SuperDomain path, then publishes their values
 * synchronously through MetricPublisher in slices of APMServicesClientAPIService.BATCH_TO_PROCESS
 * records. The host process prefix is built once in the constructor from the agent triplet and
 * reused for any source not already rooted at SuperDomain. The loaded counts of the slices are
 * summed and returned, and the total time is reported as a sustainability counter.
 */
package com.dorratra.introscope.agent.apmservices.client.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.apmservices.client.api.MetadataServiceAPI;
import com.dorratra.introscope.agent.apmservices.client.api.NASSServiceAPI;
import com.dorratra.introscope.agent.apmservices.client.nass.metricbatch.MetricDataService;
import com.dorratra.introscope.agent.apmservices.client.nass.publisher.MetricPublisher;
import com.dorratra.introscope.agent.apmservices.client.sustainability.SustainabilityMetricReporter;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.List;

public class NASSService implements NASSServiceAPI {
	private IModuleFeedbackChannel logger;
	private MetadataServiceAPI metadataServiceAPI;
	private String hostProcessName;
	private MetricDataService metricBatchService;
	private MetricPublisher metricPublisher;

	public NASSService(IAgent iAgent, APMServicesConnection connection, MetadataServiceAPI metadataServiceAPI,
			String extensionName) {
		this.logger = iAgent.IAgent_getModuleFeedback();
		String[] triplet = iAgent.IAgent_getHostProcessAgentTriplet();
		// Only the first two triplet entries are used: {"hostA","procB",...} gives
		// "SuperDomain|hostA|procB|".
		this.hostProcessName = "SuperDomain|" + triplet[0] + "|" + triplet[1] + "|";
		this.metadataServiceAPI = metadataServiceAPI;
		
		logger.info("Host Process name is" + hostProcessName);
		metricBatchService = new MetricDataService(logger, hostProcessName);
		metricPublisher = new MetricPublisher(connection, logger, extensionName);
	}

	public void registerMetricToNass(String agentSource, List<AgentMetricData> agentMetricData, boolean firstTimeSlice, String bridgeAppName) {
		// Sources already starting with SuperDomain are passed on as full paths; others, such as
		// "Frontends|App", become "SuperDomain|hostA|procB|Frontends|App".
		if (agentSource.startsWith("SuperDomain")) {
			metadataServiceAPI.registerAgentMetric(agentSource, agentMetricData, firstTimeSlice, bridgeAppName);
		} else {
			metadataServiceAPI.registerAgentMetric(hostProcessName + agentSource, agentMetricData, firstTimeSlice, bridgeAppName);
		}
	}

	public Integer publishBatchMetrics(boolean async, List<AgentMetricData> agentMetricDataList) {
		Integer resultFuture = Integer.valueOf(0);
		// Example: 250,000 records with a batch size of 100,000 gives ceil(2.5) = 3 slices,
		// covering [0,100000), [100000,200000) and [200000,250000). An empty list gives 0 slices,
		// so the method returns 0.
		int totalBatches = (int) Math.ceil((double) agentMetricDataList.size() / APMServicesClientAPIService.BATCH_TO_PROCESS.intValue());

		for (int batchToRegister = 0; batchToRegister < totalBatches; batchToRegister++) {
			int start = batchToRegister * APMServicesClientAPIService.BATCH_TO_PROCESS.intValue();
			int end = Math.min(start + APMServicesClientAPIService.BATCH_TO_PROCESS.intValue(), agentMetricDataList.size());
			// subList is a view over the caller's list, so that list must not be structurally
			// modified while publishing runs.
			List<AgentMetricData> currentBatch = agentMetricDataList.subList(start, end);
			// Each slice goes out as its own HTTP request; a failed slice adds 0 and does not stop
			// the later slices.
			resultFuture = resultFuture.intValue() + metricPublisher.publishMetricRecords(currentBatch, async);
		}
		
		return resultFuture;
	}

	@Override
	public Integer sendBatchMetric(String agentSource, List<AgentMetricData> agentMetricDataList,
			boolean firstTimeSlice, String bridgeAppName) {
		long startTime = System.currentTimeMillis();
		registerMetricToNass(agentSource, agentMetricDataList, firstTimeSlice, bridgeAppName);
		// Registration always runs before publishing, and publishing here is always synchronous,
		// so the returned count reflects the server's replies.
		Integer result = publishBatchMetrics(false, agentMetricDataList);
		long totalTime = System.currentTimeMillis() - startTime;
		SustainabilityMetricReporter.reportLongCounter("Agent Stats|Sustainability|APM Services Client|NASS:Register and Store Metric Average Total Time(ms)",  totalTime);
		return result;
	}
}
