package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.introscope.server.beans.alert.ISimpleAlertComponent;
import com.dorratra.introscope.server.enterprise.entity.alert.ITriggeredAlertInfo;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An alert action configured by a simple alert action descriptor (a key and its parameters). It can
 * tell which agents and metrics made the alert trigger.
 */
public abstract class ASimpleAlertAction extends AAlertAction
{
	private static final long serialVersionUID = 1L;

	protected ASimpleAlertAction(TrackedAlertAction owningTrackedAction)
	{
		super(owningTrackedAction);
	}

	/**
	 * @return the agents of the metrics whose status is the alert's current status, each once
	 */
	protected AgentName[] getRelevantAgents(ITriggeredAlertInfo triggeredAlert)
	{
		Set<AgentName> agents = new LinkedHashSet<AgentName>();
		for (ISimpleAlertComponent component : getRelevantComponents(triggeredAlert))
		{
			agents.add(component.getAgentName());
		}
		return agents.toArray(new AgentName[agents.size()]);
	}

	/**
	 * @return the metrics whose status is the alert's current status, each once
	 */
	protected Metric[] getRelevantMetrics(ITriggeredAlertInfo triggeredAlert)
	{
		Set<Metric> metrics = new LinkedHashSet<Metric>();
		for (ISimpleAlertComponent component : getRelevantComponents(triggeredAlert))
		{
			metrics.add(component.getMetric());
		}
		return metrics.toArray(new Metric[metrics.size()]);
	}

	private static Set<ISimpleAlertComponent> getRelevantComponents(ITriggeredAlertInfo triggeredAlert)
	{
		Set<ISimpleAlertComponent> relevant = new LinkedHashSet<ISimpleAlertComponent>();
		IAlertSnapshot[] simpleAlerts = triggeredAlert.isSimpleAlert() ? new IAlertSnapshot[] { triggeredAlert }
				: triggeredAlert.getRootSimpleAlertSnapshots();
		for (IAlertSnapshot simpleAlert : simpleAlerts)
		{
			ISimpleAlertComponent[] components = simpleAlert.getSimpleAlertComponents();
			if (components == null)
			{
				continue;
			}
			for (ISimpleAlertComponent component : components)
			{
				if (component.getCurrentMetricStatus() == triggeredAlert.getCurrentAlertStatus())
				{
					relevant.add(component);
				}
			}
		}
		return relevant;
	}
}
