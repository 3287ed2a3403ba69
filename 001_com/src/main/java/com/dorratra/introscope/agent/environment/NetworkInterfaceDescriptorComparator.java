/*
 * Orders network interface descriptors with higher weight first, then optionally by address
 * family, then by interface name and finally by ascending index. It is a raw Comparator that casts
 * both arguments.
 */
package com.dorratra.introscope.agent.environment;

import java.util.Comparator;

public class NetworkInterfaceDescriptorComparator implements Comparator
{
	/**
	 * Multiplier for the family step: "IPv4".compareTo("IPv6") is -2, so 1 puts IPv4 first, -1
	 * puts IPv6 first and 0 skips the step.
	 */
	public static final int IP_FAMILY_ORDER_IPV4_FIRST = 1;
	public static final int IP_FAMILY_ORDER_NONE = 0;
	public static final int IP_FAMILY_ORDER_IPV6_FIRST = -1;
	
	private final int ipFamilyOrder;

	public NetworkInterfaceDescriptorComparator()
	{
		this(IP_FAMILY_ORDER_NONE);
	}

	public NetworkInterfaceDescriptorComparator(int ipFamilyOrder)
	{
		this.ipFamilyOrder = ipFamilyOrder;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		NetworkInterfaceDescriptor nid1 = (NetworkInterfaceDescriptor) o1;
		NetworkInterfaceDescriptor nid2 = (NetworkInterfaceDescriptor) o2;

		// higher weight sorts first
		int weightDiff = nid2.getWeight() - nid1.getWeight();

		// E.g. weights 19 and 12 give 12 - 19 = -7, so the 19 goes first.
		if (weightDiff != 0)
		{
			return weightDiff;
		}

		int orderByIPFamily = nid1.getIpAddressFamily().compareTo(nid2.getIpAddressFamily()) * this.ipFamilyOrder;
		if (orderByIPFamily != 0) return orderByIPFamily;
		
		String name1 = nid1.getName();
		String name2 = nid2.getName();

		// Two null names give -1 without comparing indexes. A null first name with a non-null
		// second falls through to the index.
		if (name1 == null)
		{
			if (name2 == null)
			{
				return -1;
			}
		}
		else
		{
			int nameCompare = name1.compareTo(name2);
			if (nameCompare != 0)
			{
				return nameCompare;
			}
		}

		return nid1.getIndex() - nid2.getIndex();
	}
}
