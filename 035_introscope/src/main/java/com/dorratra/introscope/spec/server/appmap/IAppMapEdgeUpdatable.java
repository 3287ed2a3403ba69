package com.dorratra.introscope.spec.server.appmap;

import java.util.Date;

/**
 * An edge whose properties can be set.
 */
public interface IAppMapEdgeUpdatable extends IAppMapEdge
{
  void setCreationDate(Date creationDate);
}
