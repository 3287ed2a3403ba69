/*
 * Describes one IP address of a network interface, with the interface name, display name,
 * caller-given index, address family, formatted address, MAC, and the host and domain name from
 * the address's canonical name. All values, including a weight that ranks the address, are fixed
 * in the constructor. The locality flags are recomputed from the stored address and the subnet
 * tables. The weight feeds NetworkInterfaceDescriptorComparator, which sorts higher weights first.
 * equals and hashCode look only at name, index and weight.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.introscope.agent.util.AgentStringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

public class NetworkInterfaceDescriptor
{
	private final String name;
	private final String displayName;
	/**
	 * Caller-given position, shown in the short name as "name.index".
	 */
	private final int index;
	private final boolean isIPv4Address;
	private final InetAddress ipAddress;
	private final UnsignedByteArray ipAddressBytes;
	private final String ipAddressAsString;
	private final String macAddress;
	private final String hostName;
	private final String domainName;
	/**
	 * A match with any of these adds 2 to the weight; null means no match.
	 */
	private final InetAddress[] defaultIPAddresses;
	private final int weight;
	/**
	 * May be null, in which case the private and IPv6 tunnel checks return false.
	 */
	private final SubNetworks subNetworks;

	/**
	 * ipAddress must be non-null. The order matters: ipAddressBytes is needed by the string form
	 * and the subnet checks, and the weight comes last because it reads the MAC, host and domain
	 * fields.
	 */
	public NetworkInterfaceDescriptor(NetworkInterface ni, InetAddress ipAddress, InetAddress[] defaultIPAddresses, int index, IMacAddressResolver macAddressResolver, SubNetworks subNetworks) throws IllegalArgumentException
	{
		this.name = getNetworkInterfaceName(ni);
		this.displayName = getNetworkInterfaceDisplayName(ni);
		this.defaultIPAddresses = defaultIPAddresses;
		this.index = index;
		this.subNetworks = subNetworks;
		this.isIPv4Address = ipAddress instanceof Inet4Address;
		this.ipAddress = ipAddress;
		this.ipAddressBytes = new UnsignedByteArray(ipAddress.getAddress());
		this.ipAddressAsString = computeIPAddressAsString();
		UnsignedByteArray macAddresBytes = macAddressResolver != null ? macAddressResolver.getMacAddress(ni) : null; 
		this.macAddress = macAddresBytes != null ? macAddresBytes.format(1, 2, "-", false, true): null;

		String canonicalHostName = ipAddress.getCanonicalHostName();
		
		// When the lookup returned only the address text, that text is kept as the host name and
		// the domain stays null.
		if (canonicalHostName == null || canonicalHostName.equals(ipAddressAsString))
		{
			this.hostName = canonicalHostName;
			this.domainName = null;
		}
		else
		{
			// The name is split at '.'; the first part becomes the host, and a second part, if
			// any, becomes the domain.
			String[] fqdn = AgentStringUtils.splitOnIndexOf(canonicalHostName, '.');
			this.hostName = fqdn[0];
			this.domainName = fqdn.length > 1 ? fqdn[1] : null;
		}
		
		this.weight = computeWeight();
	}

	private String getNetworkInterfaceName(NetworkInterface ni)
	{
		return ni.getName();
	}

	private String getNetworkInterfaceDisplayName(NetworkInterface ni)
	{
		return ni.getDisplayName();
	}

	/**
	 * Linear search using InetAddress.equals; false when either value is null.
	 */
	public boolean isDefaultIPAddress()
	{
		if ((this.ipAddress == null) || (this.defaultIPAddresses == null))
		{
			return false;
		}

		for (int i = 0; i < this.defaultIPAddresses.length; i++)
		{
			if (this.ipAddress.equals(this.defaultIPAddresses[i]))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isLoopbackAddress()
	{
		return this.ipAddress != null && this.ipAddress.isLoopbackAddress();
	}
	
	/**
	 * Only IPv6 addresses can count as tunnels, and only when they fall in one of the tunneling
	 * subnets.
	 */
	public boolean isIPv6Tunnel()
	{
		return this.subNetworks != null && !this.isIPv4Address && isInSubNet(this.subNetworks.getIPv6TunnelingSubNets());
	}
	
	public boolean isLocalAddress()
	{
		return isLinkLocalAddress() || isSiteLocalAddress() || isPrivateAddress();
	}

	public boolean isLinkLocalAddress()
	{
		return this.ipAddress != null && this.ipAddress.isLinkLocalAddress();
	}

	public boolean isSiteLocalAddress()
	{
		return this.ipAddress != null && this.ipAddress.isSiteLocalAddress();
	}

	public boolean isPrivateAddress()
	{
		return this.subNetworks != null && isInSubNet(this.isIPv4Address ? this.subNetworks.getPrivateIPv4SubNets() : this.subNetworks.getPrivateIPv6SubNets());
	}	
	
	/**
	 * Raw list whose elements are cast to SubNetworkDescriptor; returns true at the first subnet
	 * that contains the address bytes.
	 */
	private boolean isInSubNet(List subNets)
	{
		for (Iterator i = subNets.iterator(); i.hasNext();)
		{
			if (((SubNetworkDescriptor) i.next()).isInSubNet(this.ipAddressBytes)) return true;
		}
		return false;
	}

	/**
	 * A loopback address gets nothing for the address part. Other addresses get +1 if not local,
	 * +1 if not a tunnel and +2 if default, then +5 each for a MAC, a host name and a domain.
	 * Example: default public IPv4 with all three gives 1+1+2+15 = 19. An unresolved address still
	 * earns 5, because its host name holds the address text.
	 */
	private int computeWeight()
	{
		int addressWeight = 0;

		if (!isLoopbackAddress())
		{
			if (!isLocalAddress())
			{
				addressWeight += 1;
			}

			if (!isIPv6Tunnel())
			{
				addressWeight += 1;
			}

			if (isDefaultIPAddress())
			{
				addressWeight += 2;
			}
		}

		return addressWeight + (isEmpty(this.macAddress) ? 0 : 5) + (isEmpty(this.hostName) ? 0 : 5) + (isEmpty(this.domainName) ? 0 : 5);
	}
	
	/**
	 * Blank strings count as empty.
	 */
	private boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * IPv4 uses width 1 with '.', IPv6 width 2 with ':'. The fourth format argument is true only
	 * for IPv4.
	 */
	private String computeIPAddressAsString()
	{
		return isIPv4Address
				? formatIPAddressAsString(1, ".")
				: formatIPAddressAsString(2, ":");
	}
	
	private String formatIPAddressAsString(int fieldWidth, String separator)
	{
		return ipAddressBytes.format(fieldWidth, 1, separator, isIPv4Address, false);
	}
	
	public InetAddress getIpAddress()
	{
		return this.ipAddress;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}

	/**
	 * E.g. name "eth0" with index 1 gives "eth0.1".
	 */
	public String getShortName()
	{
		return this.name + "." + index;
	}
	
	public int getIndex()
	{
		return this.index;
	}
	
	/**
	 * These literals are what the comparator orders by family; "IPv4" sorts before "IPv6".
	 */
	public String getIpAddressFamily()
	{
		return isIPv4Address ? "IPv4" : "IPv6";
	}
	
	public String getIpAddressAsString()
	{
		return this.ipAddressAsString;
	}

	public String getMacAddress()
	{
		return this.macAddress;
	}

	public String getHostName()
	{
		return this.hostName;
	}

	public String getDomainName()
	{
		return this.domainName;
	}

	public int getWeight()
	{
		return this.weight;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + weight;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetworkInterfaceDescriptor other = (NetworkInterfaceDescriptor) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (weight != other.weight)
			return false;
		if (index != other.index)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// The flags are recomputed on each call, not cached.
		StringBuilder sb = new StringBuilder();
		sb.append("\"").append(this.name).append(".").append(String.valueOf(this.index)).append("\" ");
		sb.append(getIpAddressFamily()).append("=").append(this.ipAddressAsString);
		sb.append(", mac=").append(this.macAddress);
		sb.append(", host=").append(this.hostName);
		sb.append(", domain=").append(this.domainName);
		sb.append(", local=").append(isLocalAddress());
		sb.append(", private=").append(isPrivateAddress());		
		sb.append(", tunnel=").append(isIPv6Tunnel());
		sb.append(", link local=").append(isLinkLocalAddress());
		sb.append(", site local=").append(isSiteLocalAddress());
		sb.append(", loopback=").append(isLoopbackAddress());
		sb.append(", weight=").append(String.valueOf(this.weight));
		return sb.toString();
	}
}
