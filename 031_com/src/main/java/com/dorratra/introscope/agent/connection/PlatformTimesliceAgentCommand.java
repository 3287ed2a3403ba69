/*
 * Wraps one harvested timeslice of metric bindings as a queued command that later sends them to
 * the NASS metric service. The constructor records the binding count and creation time, asserts
 * that no binding holds the null metric, and looks up the bridge application name in the manager's
 * named-bridge map. handleAgentCommand sends the bindings once. When historical sending is on and
 * the data predates the last harvest, it first tries that path and may switch the feature off
 * globally. The byte size is measured lazily and cached.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.nass.NassMetricService;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.wilyassert.Assertion;

import java.io.InvalidClassException;

class PlatformTimesliceAgentCommand implements IAgentCommand {
	private final NassMetricService fNassMetricsService;
	private final String fAgentBridgeName;
	private final String fActualAgentName;
	private final String bridgeAppName;
	private final PlatformServerConnectionManager fManager;

	/**
	 * Sent as-is; the constructor requires it to be non-null, since it reads its length and walks
	 * it.
	 */
	private final AgentMetricData[] fBindings;

	private final AgentMetric[] fDeadMetrics;
	private final boolean fIsFirstTimeSlice;
	private final long fSizeInMetrics;
	private final long fTimeStamp;

	/**
	 * 0 means not yet measured; volatile so the cached size is seen across threads.
	 */
	private volatile long fSizeInBytes = 0;

	public PlatformTimesliceAgentCommand(NassMetricService nassMetricsService, String agentBridgeName,
			PlatformServerConnectionManager manager, AgentMetricData[] bindings, AgentMetric[] deadMetrics,
			boolean isFirstTimeSlice, String actualAgentName) {
		fNassMetricsService = nassMetricsService;
		fAgentBridgeName = agentBridgeName;
		fManager = manager;
		fBindings = bindings;
		fDeadMetrics = deadMetrics;
		fIsFirstTimeSlice = isFirstTimeSlice;
		fSizeInMetrics = bindings.length;
		fTimeStamp = System.currentTimeMillis();
		fActualAgentName = actualAgentName;
		checkBindings();
		// Must run after fAgentBridgeName and fManager are set, because the lookup reads both.
		bridgeAppName = getBridgeAppName();
	}

	/**
	 * Returns null when there is no bridge name or the manager has no entry for it; the result is
	 * fixed for the life of the command.
	 */
	private String getBridgeAppName() {
		if (fAgentBridgeName != null) {
			NamedAgentBridgeInfo bridgeInfo = fManager.getfNamedAgentBridges().get(fAgentBridgeName);
			if (bridgeInfo != null) {
				return bridgeInfo.getAppName();
			}
		}
		return null;
	}

	private void checkBindings() {
		// A null metric is not expected here; assert to help uncover mapping errors
		for (int i = 0; i < fBindings.length; i++) {
			if (fBindings[i].getAgentMetric() == AgentMetric.kNullAgentMetric) {
				Assertion.wilyAssert(false);
			}
		}

	}

	public void handleAgentCommand() throws Exception {
		boolean sent = false;
		// for historical data.
		if (fBindings.length > 0) {

			if (PlatformServerConnectionManager.getSendHistoricalData()) {
				long metricTime = fBindings[0].getTimeslicedValue().getStopTimestampInMillis();
				long currentTime = System.currentTimeMillis();

				// check if agent has already run harvest since this data was collected
				if (metricTime < currentTime - fManager.getAgentHarvestTimeMillis()) {
					try {
						sendMetrics();
						sent = true;
					} catch (Exception mue) {
						fManager.getFeedbackChannel().debug("Failed to send metric timeslice to server:", mue);
						Throwable cause = mue.getCause();
						// Only these class-loading causes disable historical sending; any other
						// failure is rethrown to the caller.
						if (cause instanceof ClassNotFoundException || cause instanceof NoClassDefFoundError
								|| cause instanceof InvalidClassException) {
							// server doesn't support this feature so turn it off
							fManager.getFeedbackChannel().info(
									"Server does not support historical metric data. Turning off metric data buffering feature.");
							fManager.setSendHistoricalData(false);
						} else {
							throw mue;
						}
					}
				}
			}

			// Also reached after historical sending was turned off, so the same bindings are sent
			// again through the plain path.
			if (!sent) {
				sendMetrics();
			}
		}

	}

	private void sendMetrics() {
		// With no metric service the command completes without sending anything.
		if (fNassMetricsService != null) {
			fNassMetricsService.sendMetricCommand(fActualAgentName, fBindings, bridgeAppName, isFirstTimeslice());
		}
	}

	public boolean isFirstTimeslice() {
		return fIsFirstTimeSlice;
	}

	public long getSizeInBytes() {
		// A result of -1 from getObjectSize is nonzero, so it is cached too.
		if (fSizeInBytes == 0) {
			fSizeInBytes = getObjectSize();
		}
		return fSizeInBytes;
	}

	public long getSizeInMetrics() {
		return fSizeInMetrics;
	}

	public long getTimestamp() {
		return fTimeStamp;
	}

	/**
	 * Sums the command, both arrays, and each binding with its timesliced value. If the first
	 * measurement returns -1, it stops and returns -1.
	 */
	private long getObjectSize() {
		long size = AInstrumentationHelper.getObjectSize(this);
		if (size == -1) {
			return -1;
		}
		size += AInstrumentationHelper.getObjectSize(fBindings);
		size += AInstrumentationHelper.getObjectSize(fDeadMetrics);
		for (AgentMetricData binding : fBindings) {
			size += AInstrumentationHelper.getObjectSize(binding);
			size += AInstrumentationHelper.getObjectSize(binding.getTimeslicedValue());
		}

		return size;
	}
}
