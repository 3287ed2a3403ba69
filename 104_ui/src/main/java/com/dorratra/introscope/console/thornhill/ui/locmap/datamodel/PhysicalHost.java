/*
 * Models a physical host in the location map that owns virtual hosts, kept in a concurrent map
 * keyed by each child's getName(), plus an optional ComputerSystem. Adding or removing a child
 * also sets or clears that child's parent link. clear calls clear on every child before emptying
 * the map and then clearing the base Host.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import com.dorratra.apm.catalyst.common.ComputerSystem;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An encapsulation of the definition of a PhysicalHost.
 * A PhysicalHost can hold VirtualHosts as its children.
 *
 */
public class PhysicalHost extends Host
{
	private final ConcurrentHashMap<String, VirtualHost> fVirtualHosts = new ConcurrentHashMap<String, VirtualHost>();
	private ComputerSystem fHost;

	public PhysicalHost(String hostName)
	{
		super(hostName, false);
		setStatusUnknown(true);
	}

	public PhysicalHost(ComputerSystem host)
	{
		this(host.getDnsName());

		fHost = host;
	}

	public PhysicalHost(Host existing, ComputerSystem host)
	{
		super(existing);
		fHost = host;

		setStatusUnknown(true);
	}

	public boolean hasVirtualHost(String virtualHostName)
	{
		return fVirtualHosts.containsKey(virtualHostName);
	}

	public VirtualHost getVirtualHost(String virtualHostName)
	{
		return fVirtualHosts.get(virtualHostName);
	}

	public VirtualHost[] getVirtualHosts()
	{
		return fVirtualHosts.values().toArray(new VirtualHost[fVirtualHosts.size()]);
	}

	public ComputerSystem getHost()
	{
		return fHost;
	}

	public boolean addVirtualHost(VirtualHost virtualHost)
	{
		virtualHost.setParent(this);

		// put returns the previous value stored under the name. A null or a different instance
		// gives true, while re-adding the same instance gives false.
		if (fVirtualHosts.put(virtualHost.getName(),virtualHost) != virtualHost)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean removeVirtualHost(VirtualHost vh)
	{
		// The parent link is cleared even when vh is not in the map. The result is true only when
		// the instance removed under vh's name is vh itself.
		vh.setParent(null);
		
		if (fVirtualHosts.remove(vh.getName()) == vh)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(String.format("PhysicalHost:(%s)", super.toString()));

		for (VirtualHost v : getVirtualHosts())
		{
			sb.append(String.format("\n(%s)", v));
		}

		return sb.toString();
	}

	@Override
	public void clear()
	{
		for (VirtualHost v : getVirtualHosts())
		{
			v.clear();
		}

		fVirtualHosts.clear();

		super.clear();
	}
}
