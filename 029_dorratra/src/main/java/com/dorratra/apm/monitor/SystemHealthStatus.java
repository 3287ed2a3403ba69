package com.dorratra.apm.monitor;

import java.io.Serializable;

/**
 * The health of a server as its monitors see it. A new status, before the server reported any, is
 * healthy and names no server.
 */
public class SystemHealthStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final boolean fHealthy;

	private final CollectorInfo fCollectorInfo;

	public SystemHealthStatus()
	{
		this(true, null);
	}

	public SystemHealthStatus(boolean healthy, CollectorInfo collectorInfo)
	{
		fHealthy = healthy;
		fCollectorInfo = collectorInfo;
	}

	public boolean isHealthy()
	{
		return fHealthy;
	}

	/**
	 * @return the server this status is of, or null
	 */
	public CollectorInfo getCollectorInfo()
	{
		return fCollectorInfo;
	}

	public String toString()
	{
		return (fHealthy ? "healthy" : "unhealthy") + (fCollectorInfo == null ? "" : " " + fCollectorInfo);
	}
}
