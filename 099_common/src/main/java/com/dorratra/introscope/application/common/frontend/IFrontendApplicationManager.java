/*
 * Declares a message service that reports which agent owns this frontend, that agent's intrinsics,
 * and how applications map to agents; every query can fail with ConnectionException.
 */
package com.dorratra.introscope.application.common.frontend;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.HashMap;
import java.util.List;

public interface IFrontendApplicationManager extends IMessageService {
  
  public AgentName getOwningAgent() throws ConnectionException;
  
  public ESEAgentIntrinsics getOwningAgentIntrinsics() throws ConnectionException;
 
  /**
   * Returns a primitive count, so callers get a number rather than null.
   */
  public int getNoOfAgentApplications() throws ConnectionException;

  /**
   * Returns a map from application name
   * to list of agents for that application.
   */
  public HashMap<String,List<AgentName>> getApplicationAgents() throws ConnectionException;
  
}
