package com.dorratra.introscope.agent.probe.net;

/**
 * Stands in for threads without a default backend feature, so callers need no null check: no
 * backend is ever touched.
 */
public final class NullDefaultBackendFeature implements IDefaultBackendFeature {

  public static final NullDefaultBackendFeature INSTANCE = new NullDefaultBackendFeature();

  private NullDefaultBackendFeature()  {
  }

  public void setDefaultBackend( final String defaultBackendMetricName, final String hostName, final int port )  {
  }

  public boolean backendWasTouchedInMostRecentBlameFrame()  {
    return false;
  }

  public String getHost()  {
    return null;
  }

  public int getPort()  {
    return 0;
  }
}
