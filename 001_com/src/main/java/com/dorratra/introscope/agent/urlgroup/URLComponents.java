package com.dorratra.introscope.agent.urlgroup;

import java.util.Map;

/**
 * Parsed parts of a URL, used for rule matching and formatting. The constructor assigns the
 * arguments as given, nulls included.
 */
public class URLComponents
{
  public String         m_protocol; 
  public String         m_host;
  public int            m_port;
  public String         m_partPath;
  //the value will be a String array ( a param may exist multiple times with multiple values) 
  public Map        m_params;
  
  public URLComponents( String protocol, String host, int port, String partPath, Map params )
  {
    m_protocol = protocol;
    m_host = host;
    m_port = port;
    m_partPath = partPath;
    m_params = params;
    
  }
  
  public String toString()
  {
    return "URLComponents<" + m_protocol + ", " + m_host + ", " + m_port + ", " + m_partPath + ", " 
            + m_params + ">";
  }
}
