package com.dorratra.introscope.server.beans.alert;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.wilyassert.Assertion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers only; cannot be instantiated.
 */
public class AlertUtils
{
	
	private AlertUtils()
	{
	
	}
	
	/**
	 * Gets the simple alert metrics, affected by the simple alert components
	 * @param alertComponents
	 * @return Affected metrics
	 */
	public static Metric[] getSimpleAlertMetrics(ISimpleAlertComponent[] alertComponents)
	{
		// A set, so components on the same agent and metric produce one Metric. The result order
		// is unspecified.
		Set metrics = new HashSet();
		for (ISimpleAlertComponent element : alertComponents)
		{
			Metric metric = Metric.getMetric(element.getAgentName(), element.getAgentMetric());
			metrics.add(metric);
		}
		return (Metric[]) metrics.toArray(new Metric[metrics.size()]);	
	}
	
	/**
	 * Gets the simple alert agents, affected by the simple alert components
	 * @param alertComponents
	 * @return Affected agents
	 */
	public static AgentName[] getSimpleAlertAgents(ISimpleAlertComponent[] alertComponents)
	{
		// Duplicate agents collapse to one entry. The result order is unspecified, and an empty
		// input gives an empty array.
		Set agents = new HashSet();
		for (ISimpleAlertComponent element : alertComponents)
		{
			agents.add(element.getAgentName());
		}
		return (AgentName[]) agents.toArray(new AgentName[agents.size()]);			
	}
	
	/**
	 * Goes through the hierarchy of alerts to find all of the simple alerts (as opposed to the root aggregate alert)
	 * @param alertSnapshot The alert snapshot for which to find all simple alert descendents
	 * @param minimumState Only find alerts that are equal to or higher than this state
	 * @return The components that make up the simple alert
	 */
	public static ISimpleAlertComponent[] getAllSimpleAlertComponents(IAlertSnapshot alertSnapshot, int minimumState)
	{
		// A set, so a component reached through several children appears once.
		Set allSimpleAlertComponents = new HashSet();

		// if this is a simple alert, just gather up the components that are out of state
		if (alertSnapshot.isSimpleAlert())
		{
			final ISimpleAlertComponent[] alertComponents = alertSnapshot.getSimpleAlertComponents();
			for (ISimpleAlertComponent element : alertComponents)
			{
				// Keeps components whose status is at least minimumState. Example: with
				// minimumState 1, statuses 0, 1 and 2 keep the last two.
				if ( element.getCurrentMetricStatus() >= minimumState )
				{
					allSimpleAlertComponents.add( element );
				}
			}
		}
		// else recurse into the children gather up the components from them
		else
		{
			final IAlertSnapshot[] childAlertSnapshots = alertSnapshot.getDirectChildAlertSnapshots();

			for (IAlertSnapshot element : childAlertSnapshots)
			{
				// make sure not to recurse into ourselves
				if ( alertSnapshot.equals(element))
				{
					Assertion.wilyFail();
				}
				else
				{
					allSimpleAlertComponents.addAll(Arrays.asList(getAllSimpleAlertComponents(element, minimumState)));
				}
			}
		}

		return (ISimpleAlertComponent[]) allSimpleAlertComponents.toArray(new ISimpleAlertComponent[allSimpleAlertComponents.size()]);
	}
	
}
