package com.dorratra.introscope.spec.server.beans.alertext;

import java.io.Serializable;

/**
 * The state of every alert of one agent in one management module: the management module's and the
 * agent's status with the agent's alert definitions.
 */
public class AllAlertsSnapshot implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ManagementModuleSnapshot manModSnapshot;
	private final AgentSnapshot agentSnapshot;
	private final AlertDefnSnapshot[] alertDefnSnapshots;

	public AllAlertsSnapshot(ManagementModuleSnapshot manModSnapshot, AgentSnapshot agentSnapshot, AlertDefnSnapshot[] alertDefnSnapshots)
	{
		this.manModSnapshot = manModSnapshot;
		this.agentSnapshot = agentSnapshot;
		this.alertDefnSnapshots = alertDefnSnapshots;
	}

	public ManagementModuleSnapshot getManModSnapshot()
	{
		return manModSnapshot;
	}

	public AgentSnapshot getAgentSnapshot()
	{
		return agentSnapshot;
	}

	public AlertDefnSnapshot[] getAlertDefnSnapshots()
	{
		return alertDefnSnapshots;
	}
}
