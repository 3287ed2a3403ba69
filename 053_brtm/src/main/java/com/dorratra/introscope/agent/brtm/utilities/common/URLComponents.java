/*
 * Holds a URL split into protocol, host, port, partial path and parameter map as public fields;
 * the constructor stores the references as given.
 */
package com.dorratra.introscope.agent.brtm.utilities.common;

import java.util.Map;

public class  URLComponents
{
	public String m_protocol;
	public String m_host;
	public Integer m_port;
	public String m_partPath;
	public Map m_params;
	
	public URLComponents(String protocol, String host, Integer port, String partPath, Map params)
	{
		m_protocol = protocol;
		m_host = host;
		m_port = port;
		m_partPath = partPath;
		m_params = params;
	}
}
