package com.dorratra.introscope.spec.server.appmap;

import java.io.Serializable;

/**
 * The owner of an app map edge: the application or business transaction component the call
 * belongs to. Owners travel with the vertices and edges an agent sends to the server.
 */
public interface IAppMapOwner extends Serializable
{
  long getId();

  String getName();

  /**
   * True for the placeholder that stands for "no owner".
   */
  boolean isNullInstance();

  /**
   * True for an owner whose name is not known yet and is set later.
   */
  boolean isDelayedInstance();
}
