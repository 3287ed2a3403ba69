/*
 * Removes metrics that have not been accessed within a configured number of seconds. Each run gets
 * last-access times in epoch milliseconds from a new AgentAccessor and removes each stale metric
 * from the agent's data accumulator. It then deletes those keys from the map it fetched. Both
 * fields at the end of the class are replaced on every run.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaleMetricsProcessor implements Runnable
{

	IModuleFeedbackChannel feedbackChannel = null;
	IStringLocalizer stringLocalizer = null;

	EPAConfig fconfig = null;
	Module fModule = null;

	public StaleMetricsProcessor(IModuleFeedbackChannel feedbackChannel, IStringLocalizer stringLocalizer, EPAConfig fconfig)
	{
		super();
		this.feedbackChannel = feedbackChannel;
		this.stringLocalizer = stringLocalizer;
		fModule = new Module("StaleMetricsProcessor");
		this.fconfig = fconfig;
	}

	public void run()
	{
		agentAccessor = new AgentAccessor();
		allMetrics = agentAccessor.getAllMetrics();
		List<String> metricToExpire = new ArrayList<String>();
		long lastAccessed = 0;
		long currentTime = 0;
		// A value of zero or below turns removal off for this run.
		long staleMetricRemovalInterval = fconfig.getStaleMetricsRemovalInterval();
		currentTime = System.currentTimeMillis();
		try
		{
			if (allMetrics != null && staleMetricRemovalInterval > 0)
			{
				for (Map.Entry<String, Long> entity : allMetrics.entrySet())
				{
					lastAccessed = entity.getValue();
					// interval is configured in seconds
					if (currentTime - lastAccessed >= staleMetricRemovalInterval * 1000)
					{
						removeMetric(entity.getKey());
						// The key is recorded even if removeMetric failed, so it still leaves the
						// map.
						metricToExpire.add(entity.getKey());
					}
				}
				if (metricToExpire != null)
				{
					// Keys are deleted after the loop, not during it, so the entry iteration is
					// not changed while it is in progress.
					for (String key : metricToExpire)
					{
						allMetrics.remove(key);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure ends this pass and is only logged at debug level; run itself throws
			// nothing.
			feedbackChannel.debug("Exception occurred while occurring removing stale metric : ", e);
		}
	}

	private void removeMetric(String fullMetricPath)
	{
		try
		{
			feedbackChannel.debug("Removed stale metric : " + fullMetricPath);
			DataAccumulatorFactory dataAccumulatorFactory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
			// Errors are caught here so that one failed removal does not stop the loop over the
			// other metrics.
			dataAccumulatorFactory.removeMetric(fullMetricPath);
		}
		catch (Exception e)
		{
			feedbackChannel.error("Exception occurred while removing metric from data accumulator : " + fullMetricPath, e);
		}
	}

	AgentAccessor agentAccessor = null;
	Map<String, Long> allMetrics = null;

}
