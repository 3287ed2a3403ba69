package com.dorratra.introscope.agent.poll;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * A poller that records metrics each time it runs. It says which metrics it records, so it is
 * skipped while all of them are shut off.
 */
public interface IMetricRecordingAwareDataPoller extends ITimestampedRunnable {

	AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics();

	/**
	 * Called before the poller runs again after it was skipped, so it can drop the state of its
	 * last poll.
	 */
	void IMetricRecordingAwareDataPoller_resetPoller();
}
