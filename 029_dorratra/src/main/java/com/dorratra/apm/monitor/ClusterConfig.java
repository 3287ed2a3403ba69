package com.dorratra.apm.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The make-up of the cluster of the server a client is connected to: that server's host, port, role
 * and health, and the collectors connected to it.
 */
public class ClusterConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fHost;

	private final String fPort;

	private final String fEMMode;

	private final SystemHealthStatus fSystemHealthStatus;

	private final Collection<CollectorInfo> fConnectedCollectors;

	public ClusterConfig(String host, String port, String emMode, SystemHealthStatus systemHealthStatus, Collection<CollectorInfo> connectedCollectors)
	{
		fHost = host;
		fPort = port;
		fEMMode = emMode;
		fSystemHealthStatus = systemHealthStatus;
		fConnectedCollectors = new ArrayList<CollectorInfo>(connectedCollectors);
	}

	public String getHost()
	{
		return fHost;
	}

	public String getPort()
	{
		return fPort;
	}

	/**
	 * @return the name of the server's EMMode
	 */
	public String getEMMode()
	{
		return fEMMode;
	}

	public SystemHealthStatus getSystemHealthStatus()
	{
		return fSystemHealthStatus;
	}

	/**
	 * @return the collectors connected, a list that the client keeps up to date
	 */
	public Collection<CollectorInfo> getConnectedCollectors()
	{
		return fConnectedCollectors;
	}

	public boolean isMOM()
	{
		return EMMode.getInstance(fEMMode) == EMMode.MOM;
	}

	public boolean isCDV()
	{
		return EMMode.getInstance(fEMMode) == EMMode.CDV;
	}
}
