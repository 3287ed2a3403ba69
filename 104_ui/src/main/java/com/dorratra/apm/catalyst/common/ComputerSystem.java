package com.dorratra.apm.catalyst.common;

import java.io.Serializable;

/**
 * A computer known to the infrastructure management (catalyst) service: its names and addresses, and
 * the systems it hosts (virtual systems, databases).
 */
public class ComputerSystem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fName;

	private String fDnsName;

	private final String fPrimaryIP4Address;

	private final String fPrimaryIP6Address;

	private ComputerSystem[] fHostFor = new ComputerSystem[0];

	public ComputerSystem(String name, String dnsName, String primaryIP4Address, String primaryIP6Address)
	{
		fName = name;
		fDnsName = dnsName;
		fPrimaryIP4Address = primaryIP4Address;
		fPrimaryIP6Address = primaryIP6Address;
	}

	public String getName()
	{
		return fName;
	}

	public String getDnsName()
	{
		return fDnsName;
	}

	public void setDnsName(String dnsName)
	{
		fDnsName = dnsName;
	}

	/**
	 * @return the host name: the DNS name up to its first dot, else the name
	 */
	public String getHostName()
	{
		String name = fDnsName != null ? fDnsName : fName;
		if (name == null)
		{
			return null;
		}
		int dot = name.indexOf('.');
		return dot > 0 && !Character.isDigit(name.charAt(0)) ? name.substring(0, dot) : name;
	}

	public String getPrimaryIP4Address()
	{
		return fPrimaryIP4Address;
	}

	public String getPrimaryIP6Address()
	{
		return fPrimaryIP6Address;
	}

	/**
	 * @return the systems this computer hosts
	 */
	public ComputerSystem[] getHostFor()
	{
		return fHostFor.clone();
	}

	public void setHostFor(ComputerSystem[] hosted)
	{
		fHostFor = hosted == null ? new ComputerSystem[0] : hosted.clone();
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof ComputerSystem) || other.getClass() != getClass())
		{
			return false;
		}
		ComputerSystem system = (ComputerSystem) other;
		return (fName == null ? system.fName == null : fName.equals(system.fName)) && (fDnsName == null ? system.fDnsName == null : fDnsName.equalsIgnoreCase(system.fDnsName));
	}

	public int hashCode()
	{
		return (fName == null ? 0 : fName.hashCode()) * 31 + (fDnsName == null ? 0 : fDnsName.toLowerCase().hashCode());
	}

	public String toString()
	{
		return fDnsName != null ? fDnsName : fName;
	}
}
