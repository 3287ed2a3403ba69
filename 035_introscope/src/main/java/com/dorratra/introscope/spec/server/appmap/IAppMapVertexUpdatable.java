package com.dorratra.introscope.spec.server.appmap;

import java.util.Date;

/**
 * A vertex whose properties can be set.
 */
public interface IAppMapVertexUpdatable extends IAppMapVertex
{
  void setAgentName(String agentName);

  void setType(String type);

  void setCreationDate(Date creationDate);

  /**
   * Drops the vertex's metric paths.
   */
  void eraseMetrics();
}
