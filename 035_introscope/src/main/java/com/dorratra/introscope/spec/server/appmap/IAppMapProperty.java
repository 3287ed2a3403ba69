package com.dorratra.introscope.spec.server.appmap;

/**
 * A key of an app map element's property map.
 */
public interface IAppMapProperty
{
  /**
   * The property's name, e.g. "HostName".
   */
  String name();
}
