package com.dorratra.apm.monitor;

import java.io.Serializable;

/**
 * A server of a cluster, known by its host and port, with its role and health. Two infos are equal
 * when host and port are.
 */
public class CollectorInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fHost;

	private final int fPort;

	private EMMode fEmMode;

	private SystemHealthStatus fSystemHealth;

	public CollectorInfo(String host, int port)
	{
		fHost = host;
		fPort = port;
	}

	public String getHost()
	{
		return fHost;
	}

	public int getPort()
	{
		return fPort;
	}

	public EMMode getEmMode()
	{
		return fEmMode;
	}

	public void setEmMode(EMMode emMode)
	{
		fEmMode = emMode;
	}

	public SystemHealthStatus getSystemHealth()
	{
		return fSystemHealth;
	}

	public void setSystemHealth(SystemHealthStatus systemHealth)
	{
		fSystemHealth = systemHealth;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof CollectorInfo))
		{
			return false;
		}
		CollectorInfo info = (CollectorInfo) other;
		return fPort == info.fPort && (fHost == null ? info.fHost == null : fHost.equalsIgnoreCase(info.fHost));
	}

	public int hashCode()
	{
		return (fHost == null ? 0 : fHost.toLowerCase().hashCode()) * 31 + fPort;
	}

	/**
	 * @return host@port, the name the screens show and group by
	 */
	public String toString()
	{
		return fHost + "@" + fPort;
	}
}
