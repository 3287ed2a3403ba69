package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class to manage inspection of the IStackElement object looking for requested data. 
 * This looks against conventions for data set by various inspectors, so there is latent coupling here.
 *
 */
public class InvocationDataUtils
{
	
	/**
	 * Initial capacity of the remote server map and of each port number set.
	 */
	private static final int SMALL_PARAMTER_MAP_INITIAL_CAPACITY	= 2;

	/**
	 * Key under which the remote server info is stored in the data.
	 */
	public static final String REMOTE_SERVER_INFO_KEY = "remoteServerInfoKey";

	/**
	 * Retrieves the remote server info from the data.  This is keyed by the remote server, and each value
	 * is a Set of the port numbers contacted, held as Strings.  Do not modify this output.
	 * 
	 * @param data - must not be null.
	 * @return The server info.  Will return null if remote server info is not found in data.
	 */
	public static Map getRemoteServerInfo(IStackElement data)
	{
		return (Map) data.get(REMOTE_SERVER_INFO_KEY);
	}

	/**
	 * Records that the given server and port were contacted, creating the map and the set on first
	 * use. Null data is ignored.
	 */
	public static void addRemoteServerInfo(IStackElement data, String remoteServerInfo, int port)
	{
		if (data == null)
			return;

		// The stored value must be a HashMap, or this cast throws ClassCastException.
		Map remoteServerMap = (HashMap) data.get(REMOTE_SERVER_INFO_KEY);

		if (remoteServerMap == null)
		{
			remoteServerMap = new HashMap(SMALL_PARAMTER_MAP_INITIAL_CAPACITY);
			// Stored right away, so later calls and getRemoteServerInfo see this same map.
			data.put(REMOTE_SERVER_INFO_KEY, remoteServerMap);
		}

		Set portNumberSet = (Set) remoteServerMap.get(remoteServerInfo);
		if (portNumberSet == null)
		{
			portNumberSet = new HashSet(SMALL_PARAMTER_MAP_INITIAL_CAPACITY);
			remoteServerMap.put(remoteServerInfo, portNumberSet);
		}

		// Held as a String, as getRemoteServerInfo documents; port 8080 becomes "8080", and adding
		// it twice keeps one entry.
		portNumberSet.add(String.valueOf(port));
	}
	
}
