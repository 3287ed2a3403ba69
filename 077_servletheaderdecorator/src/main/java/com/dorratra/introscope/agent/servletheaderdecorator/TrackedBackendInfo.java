/*
 * Holds one backend host and port pair. Equality and ordering both compare host, then port, so a
 * TreeSet keeps one entry per pair.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

public class TrackedBackendInfo implements Comparable
{
	private String m_stHost;
	private int m_iPort;
	

	public TrackedBackendInfo(String host, int port)
	{
		m_stHost = host;
		m_iPort = port;
	}

	public boolean equals(Object obj)
	{
		TrackedBackendInfo castObj = (TrackedBackendInfo)obj;
		
		if (m_stHost.equals(castObj.m_stHost))
		{
			if (m_iPort == castObj.m_iPort)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Orders by host string first, then numerically by port. For example, ("cache", 6379) sorts
	 * before ("db", 80), and ("db", 80) before ("db", 5432).
	 */
	public int compareTo(Object obj)
	{
		TrackedBackendInfo castObj = (TrackedBackendInfo)obj;
		
		int result = m_stHost.compareTo(castObj.m_stHost);
		if (result != 0)
			return result;
			
		if (m_iPort == castObj.m_iPort)
		{
			return 0;
		}
		else if (m_iPort < castObj.m_iPort)
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
	
	public int getPort()
	{
		return m_iPort;
	}

	public String getHost()
	{
		return m_stHost;
	}
}
