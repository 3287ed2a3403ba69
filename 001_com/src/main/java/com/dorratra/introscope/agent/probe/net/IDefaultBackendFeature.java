package com.dorratra.introscope.agent.probe.net;

/**
 * The default backend feature of one thread: remembers the socket backend touched in the most
 * recent blame frame, with its host and port.
 */
public interface IDefaultBackendFeature {

  public void setDefaultBackend( String defaultBackendMetricName, String hostName, int port );

  public boolean backendWasTouchedInMostRecentBlameFrame();

  public String getHost();

  public int getPort();
}
