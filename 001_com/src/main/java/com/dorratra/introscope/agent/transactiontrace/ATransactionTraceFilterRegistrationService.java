/*
 * Agent service base that, when started, registers each transaction-trace filter type returned by
 * a subclass with the agent's transaction trace controller, and reports service version 2.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public abstract class ATransactionTraceFilterRegistrationService implements IAgentService
{
  private static final int SERVICE_VERSION = 2;
  
  public int IAgentService_getServiceVersion()
  {
    return SERVICE_VERSION;
  }
  
  public abstract int[] getTransactionTraceFilterTypesToRegister();

  public final void IAgentService_startService(IAgent agent, Map config) throws Exception
  {
    int[] types = getTransactionTraceFilterTypesToRegister();
    // Types are registered in array order, and an empty array registers none.
    for (int i = 0; i < types.length; i++)
      agent.IAgent_getTransactionTraceController().registerTransactionTraceFilterType(types[i]);
  }
}
