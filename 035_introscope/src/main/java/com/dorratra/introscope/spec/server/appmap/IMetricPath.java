package com.dorratra.introscope.spec.server.appmap;

/**
 * A metric path of an app map vertex or edge, e.g. "Frontends|Apps|MyApp:Average Response Time (ms)".
 */
public interface IMetricPath
{
  String getMetricPath();
}
