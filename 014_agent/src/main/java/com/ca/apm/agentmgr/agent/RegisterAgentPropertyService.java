/*
 * Agent service that polls on the agent heartbeat until the agent has a live server connection,
 * then adds a connection observer that registers AgentPropertyServiceBean on the connected server
 * whenever it is told the connection is up. Starting the service also hooks the JBoss Modules
 * package patch onto class loaders reported for org/jboss classes when the agent is an enterprise
 * agent. A static flag ensures the observer is added by one instance only, and each poller closes
 * its heartbeat behavior once that flag is set.
 */
package com.ca.apm.agentmgr.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;

public class RegisterAgentPropertyService
  implements IAgentService
{
  private IAgent fAgent;
  private IModuleFeedbackChannel fFeedback;
  private JBossModuleSystemPackagePropertyFix fJbossFix;
  private IRegisteredBehavior fBehaviorHandle;
  /**
   * Static, so after any instance adds the observer, every other instance skips adding one and
   * just closes its poller.
   */
  protected static boolean fHasInitialized = false;
  private static final String kAgentPropertyServiceEnabled = "introscope.agent.remoteagentconfiguration.enable";

  public int IAgentService_getServiceVersion()
  {
    return 2;
  }

  public void IAgentService_startService(IAgent agent, Map parameters)
    throws Exception
  {
    this.fAgent = agent;
    this.fFeedback = agent.IAgent_getModuleFeedback();
    this.fJbossFix = new JBossModuleSystemPackagePropertyFix(this.fAgent, this.fFeedback);

    if (agent instanceof Java2EnterpriseAgent) {
      Java2EnterpriseAgent j2agent = (Java2EnterpriseAgent)agent;
      j2agent.addClassLoaderListener("org/jboss", this.fJbossFix);
    }
    // The first run is scheduled one second after the current time; the returned handle is kept so
    // the poller can close its own behavior.
    this.fBehaviorHandle = agent.IAgent_getCommonHeartbeat().addBehavior(new WaitForConnectionRunnable(), "Waiting for Agent Property Service", true, 1000L, System.currentTimeMillis() + 1000L);
  }

  private class WaitForConnectionRunnable
    implements ITimestampedRunnable
  {
    private WaitForConnectionRunnable()
    {
    }

    private void registerBean(IsengardServerConnectionManager serverConnection, IAgent agent)
    {
      RegisterAgentPropertyService.this.fFeedback.info("Registering AgentCommandServiceBean bean");
      // With no connected server there is nothing to add the bean to, so this notification does
      // nothing and the observer waits for the next one.
      ConnectedServer server = serverConnection.getConnectedServer();  if (server == null) {
        return;
      }
      try
      {
        // The agent becomes the bean's instance data, which AgentPropertyServiceBean.activate
        // reads back from its bean descriptor.
        server.addBean(AgentPropertyServiceBean.class, agent);
        RegisterAgentPropertyService.this.fFeedback.info(new StringBuilder("Successfuly Registering AgentPropertyServiceBean bean at agent ").append(agent.IAgent_getName()).toString());
      } catch (BeanActivationException e) {
        RegisterAgentPropertyService.this.fFeedback.error("Unable to register AgentPropertyServiceBean bean");
        RegisterAgentPropertyService.this.fFeedback.verbose(e);
      }
    }

    public void ITimestampedRunnable_execute(long nowInMillis)
    {
      IsengardServerConnectionManager manager = RegisterAgentPropertyService.this.fAgent.IAgent_getIsengardServerConnection();
      // All three connection checks must pass and the flag must be unset; otherwise this tick adds
      // nothing and polling continues.
      if ((manager != null) && (manager.getConnectedServer() != null) && (manager.getConnectedServer().isConnected()) && (!RegisterAgentPropertyService.fHasInitialized))
      {
        manager.addConnectionObserver(new IServerConnectionNotification(){
          public void connectionUp() {
            registerBean(RegisterAgentPropertyService.this.fAgent.IAgent_getIsengardServerConnection(), RegisterAgentPropertyService.this.fAgent);
          }

          public void connectionDown()
          {
          }
        });
        RegisterAgentPropertyService.fHasInitialized = true;
      }
      // Once the flag is set, by this or another instance, the poller has no work left and closes
      // its own behavior.
      if ((RegisterAgentPropertyService.fHasInitialized) && (RegisterAgentPropertyService.this.fBehaviorHandle != null))
        RegisterAgentPropertyService.this.fBehaviorHandle.close();
    }
  }
}
