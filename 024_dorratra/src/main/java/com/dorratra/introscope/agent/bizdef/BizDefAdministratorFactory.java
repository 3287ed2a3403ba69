/*
 * Hands out the shared BizDefAdministrator singleton as trace support and reports factory version
 * 1. Building the factory with an agent sets that agent on the singleton, replacing whatever agent
 * it held before.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;

public class BizDefAdministratorFactory
  implements ITraceSupportFactory
{
  public int ITraceSupportFactory_getVersion()
  {
    return 1;
  }

  public ITraceSupport getTraceSupportInstance() {
    return BizDefAdministrator.getInstance();
  }

  public BizDefAdministratorFactory()
  {
  }

  public BizDefAdministratorFactory(IAgent agent)
  {
    BizDefAdministrator.getInstance().setAgent(agent);
  }
}
