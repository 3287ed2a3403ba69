package com.dorratra.introscope.agent.connection;

/**
 * Who the agent is to the server: its host, address and process, and whether it is a clone.
 */
class ClientInfo
{
	private final String fHostName;
	private final String fIPAddress;
	private final String fProcessName;
	private final boolean fClonedAgent;

	ClientInfo(String hostName, String ipAddress, String processName, boolean clonedAgent)
	{
		fHostName = hostName;
		fIPAddress = ipAddress;
		fProcessName = processName;
		fClonedAgent = clonedAgent;
	}

	String getHostName()
	{
		return fHostName;
	}

	String getIPAddress()
	{
		return fIPAddress;
	}

	String getProcessName()
	{
		return fProcessName;
	}

	boolean isClonedAgent()
	{
		return fClonedAgent;
	}
}
