/*
 * Models a virtual host in the location map: a Host with an optional VirtualSystem and a link to
 * its owning PhysicalHost, which PhysicalHost.addVirtualHost and removeVirtualHost set and clear.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import com.dorratra.apm.catalyst.common.VirtualSystem;

/**
 * An encapsulation of the definition of a VirtualHost.
 * A VirtualHost is a child of a PhysicalHost.
 *
 */
public class VirtualHost extends Host
{
	private VirtualSystem fHost = null;
	/**
	 * Volatile, so a parent set on one thread is seen by readers of getParent on another.
	 */
	private volatile PhysicalHost fParent = null;
	
	public VirtualHost(String hostName)
	{
		super(hostName, false);
		setStatusUnknown(true);
	}
	
	public VirtualHost(VirtualSystem virtualHost)
	{
		this(virtualHost.getDnsName());

		fHost = virtualHost;
	}
	
	public VirtualHost(Host existing, VirtualSystem virtualHost)
	{
		super(existing);
		fHost = virtualHost;
		setStatusUnknown(true);
	}
	
	public VirtualSystem getHost()
	{
		return fHost;
	}
	
	public PhysicalHost getParent()
	{
		return fParent;
	}
	
	public void setParent(PhysicalHost parent)
	{
		fParent = parent;
	}
	
	@Override
	public String toString()
	{
		return String.format("VirtualHost:(%s)", super.toString());
	}
}
