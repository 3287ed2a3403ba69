/*
 * Builds a client for sending agent metrics in connect, then forwards metric batches through it in
 * sendMetricCommand. connect creates a connection, then a metadata service over it, then a NASS
 * service that is given both. Until that last object exists, sendMetricCommand only logs an error.
 * connect also reads the batch size from agent properties and stores it in a static field.
 */
package com.dorratra.introscope.agent.apmservices.client.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.apmservices.client.api.MetadataServiceAPI;
import com.dorratra.introscope.agent.apmservices.client.api.NASSServiceAPI;
import com.ca.apm.agent.apmservices.client.utils.APMServicesConnection;
import com.dorratra.introscope.agent.nass.NassMetricService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Arrays;

public class APMServicesClientAPIService implements NassMetricService {
	public static final String INTROSCOPE_AGENT_NASS_METRIC_BATCH = "introscope.agent.nass.metric.batch";
	
	/**
	 * Volatile so the objects assigned in connect are visible to other threads that later call
	 * sendMetricCommand.
	 */
	private volatile APMServicesConnection connection;

	private volatile MetadataServiceAPI metadataServiceAPI;
	private volatile NASSServiceAPI nassServiceAPI;

	private IModuleFeedbackChannel fFeedback;

	private static final Module kModule = new Module("APMServicesClientAPIService");
	/**
	 * Static, so all instances share it. connect overwrites it from the agent property, passing
	 * its current value (100000 unless already changed) as the default.
	 */
	public static Integer BATCH_TO_PROCESS = 100000;

	public APMServicesClientAPIService(IAgent agent, String extensionName) {
		fFeedback = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void connect(IAgent agent) {
		try {
			this.connection = new APMServicesConnection(agent);
			this.metadataServiceAPI = new MetadataService(agent, connection, "");
			// Built after the metadata service because it is handed that service.
			// sendMetricCommand checks only this field, so it decides whether metrics are sent.
			this.nassServiceAPI = new NASSService(agent, connection, this.metadataServiceAPI, "");
			// if specified, read the defined batch that client can process or default batch count
			BATCH_TO_PROCESS = agent.IAgent_getIndexedProperties().getIntProperty(INTROSCOPE_AGENT_NASS_METRIC_BATCH, BATCH_TO_PROCESS);
			fFeedback.info(kModule, "NassServiceAPI connection initialized");
		} catch (Throwable ex) {
			fFeedback.error(kModule, "Error seen during NassServiceAPI connection initialization with classpath ", ex);
		}
	}

	@Override
	public void sendMetricCommand(String agentSource, AgentMetricData[] agentMetricsData, AgentMetric[] deadMetrics,
			boolean firstTimeSlice) {
		if (nassServiceAPI != null) {
			// Arrays.asList wraps the array as a fixed-size list view rather than copying it.
			nassServiceAPI.sendBatchMetric(agentSource, Arrays.asList(agentMetricsData), firstTimeSlice);
		} else {
			this.fFeedback.error(kModule, "NassServiceAPI is not yet initialized");
		}
	}
}
