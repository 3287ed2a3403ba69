package com.dorratra.introscope.spec.server.appmap;

/**
 * The owner of an app map edge: the application or business transaction component the call
 * belongs to.
 */
public interface IAppMapOwner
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
