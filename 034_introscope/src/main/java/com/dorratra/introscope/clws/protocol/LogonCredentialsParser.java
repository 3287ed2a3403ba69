/*
 * Fills logon credentials from a Properties source, the JVM system properties by default. For each
 * setting a short key such as "host" takes priority over the matching introscope.enterprisemanager
 * key, which in turn takes priority over a fixed default.
 */
package com.dorratra.introscope.clws.protocol;

import com.dorratra.introscope.clws.ILogonCredentials;

import java.util.Properties;

public class LogonCredentialsParser {
  private Properties properties;
  
  public LogonCredentialsParser() {
    this(System.getProperties());
  }
  public LogonCredentialsParser(Properties inProperties)
  {
    properties = inProperties;
  }
  
  public void parseInto(ILogonCredentials logonCredentials) {
    logonCredentials.setHostName(
                                 properties.getProperty("host", properties.getProperty("introscope.enterprisemanager.hostname", "localhost")));
    logonCredentials.setPassword(
                                 properties.getProperty("password", properties.getProperty("introscope.enterprisemanager.password", "")));
    // The port is passed as a string, default "5001"; a non-numeric value fails when setPort
    // parses it.
    logonCredentials.setPort(
                             properties.getProperty("port", properties.getProperty("introscope.enterprisemanager.port", "5001")));
    logonCredentials.setUserName(
                                 properties.getProperty("user", properties.getProperty("introscope.enterprisemanager.username", "Admin")));
  }
}
