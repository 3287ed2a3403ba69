package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Runs a poller on the agent's common heartbeat once every harvest period, but skips it while
 * all of its metrics are shut off. A poller that runs again after being skipped is reset first.
 */
public class MetricRecordingPollerHandler implements ITimestampedRunnable
{
	/**
	 * The agent's default harvest period.
	 */
	private static final long kPollingPeriodInMillis = 7500L;

	private final IAgent fAgent;

	private final IMetricRecordingAwareDataPoller fPoller;

	private boolean fWasSkipped = false;

	public MetricRecordingPollerHandler(IAgent agent, IMetricRecordingAwareDataPoller poller)
	{
		fAgent = agent;
		fPoller = poller;
		agent.IAgent_getCommonHeartbeat().addBehavior(this, poller.getClass().getName(), true,
				kPollingPeriodInMillis, false);
	}

	public void ITimestampedRunnable_execute(long nowInMillis)
	{
		if (allMetricsShutOff())
		{
			fWasSkipped = true;
			return;
		}
		if (fWasSkipped)
		{
			fPoller.IMetricRecordingAwareDataPoller_resetPoller();
			fWasSkipped = false;
		}
		fPoller.ITimestampedRunnable_execute(nowInMillis);
	}

	private boolean allMetricsShutOff()
	{
		AgentMetric[] metrics = fPoller.IMetricRecordingAwareDataPoller_getMetrics();
		if (metrics == null || metrics.length == 0)
		{
			return false;
		}
		for (int i = 0; i < metrics.length; i++)
		{
			if (!fAgent.IAgent_isMetricShutOff(metrics[i]))
			{
				return false;
			}
		}
		return true;
	}
}
