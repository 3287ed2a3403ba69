/*
 * Exposes the agent's properties as a remotely callable message service, registered under a
 * "host|process|name" key built from the agent's triplet, and lets callers read properties and
 * queue changes. activate pulls the agent from the bean descriptor, registers the service and
 * installs a name-change listener that destroys the old registration and re-registers under the
 * new name whenever the negotiated agent name changes. Reads go straight to the agent's indexed
 * properties or configuration manager, while changes reach a profile writer only once one has been
 * set. passivate stops the property listener and the writer.
 */
package com.ca.apm.agentmgr.agent;

import com.ca.apm.agentmgr.common.AgentMgrPropertyListener;
import com.ca.apm.agentmgr.common.IAgentPropertyService;
import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.properties.lockable.ILockableProfileWriter;
import com.dorratra.util.properties.lockable.IPropertyChangeEventNotifier;
import com.dorratra.util.properties.lockable.LockableFileManager;
import com.dorratra.util.properties.lockable.ProfileWriter;

import java.util.HashMap;
import java.util.Map;

public class AgentPropertyServiceBean extends AIsengardBean implements IAgentPropertyService
{
  private IAgent fAgent;
  private IModuleFeedbackChannel fFeedback;
  private String fAgentHost;
  private String fAgentProcess;
  /**
   * Key of the current registration, such as "h|p|a"; set to null after a failed re-registration
   * so the next rename skips the destroy step.
   */
  private String fQualifiedAgentName;
  private AgentMgrPropertyListener fPropertyChangeListener;
  private ILockableProfileWriter fProfileWriter = null;

  private final Module kModule = new Module("Agent Manger Property Service");

  /**
   * Must run before any other method: it fills fAgent, fFeedback, host and process, which every
   * other method and the rename listener read. The triplet is read by position, with index 0 the
   * host, 1 the process and 2 the agent name.
   */
  public void activate()
    throws Exception
  {
    this.fAgent = ((IAgent)getBeanDescriptor().getInstanceData());
    this.fFeedback = getFeedbackChannel();
    this.fFeedback.info("Activated Agent Propertty Service bean.");

    String[] hostProcessAgent = this.fAgent.IAgent_getHostProcessAgentTriplet();
    this.fAgentHost = hostProcessAgent[0];
    this.fAgentProcess = hostProcessAgent[1];

    String name = hostProcessAgent[2];
    registerBean(this.fAgentHost, this.fAgentProcess, name);

    this.fPropertyChangeListener = new AgentMgrPropertyListener(getFeedbackChannel(), this.kModule, getPostOffice());

    // Added last, so a rename can only arrive after host and process are set and an initial
    // registration exists to replace.
    this.fAgent.IAgent_addNegotiatedNameChangeListener(createChangeListener());
  }

  /**
   * Either resource may be absent, the listener if activate stopped early and the writer if none
   * was ever set, hence both null checks.
   */
  public void passivate() {
    if (this.fPropertyChangeListener != null) {
      this.fPropertyChangeListener.teardownListener();
    }
    if (this.fProfileWriter != null)
      this.fProfileWriter.shutdown();
  }

  protected Class getServiceClass()
  {
    return IAgentPropertyService.class;
  }

  private INameChangeListener createChangeListener() {
    return new INameChangeListener()
    {
      public void INameChangeListener_nameChanged(String newName) {
        try {
          // Without destroying the old key first, the service would stay registered under the
          // previous name alongside the new one.
          if (AgentPropertyServiceBean.this.fQualifiedAgentName != null) {
            AgentPropertyServiceBean.this.destroyMessageService(IAgentPropertyService.class, 
              AgentPropertyServiceBean.this.fQualifiedAgentName);
          }
          AgentPropertyServiceBean.this.registerBean(AgentPropertyServiceBean.this.fAgentHost, 
            AgentPropertyServiceBean.this.fAgentProcess, newName);
        } catch (Exception e) {
          AgentPropertyServiceBean.this.fAgent.IAgent_getModuleFeedback().error("Failed to re-register IAgentPropertyService on Agent name change event.");
          // Clearing the key keeps the next rename from trying to destroy a registration that may
          // not exist.
          AgentPropertyServiceBean.this.fQualifiedAgentName = null;
        }
      }
    };
  }

  /**
   * Stores the combined key before registering, so fQualifiedAgentName names the attempted
   * registration even if createMessageService2 throws. Host "h", process "p" and name "a" give
   * "h|p|a". The service is created with the two role strings Workstation and Server.
   */
  private void registerBean(String host, String process, String name)
    throws Exception
  {
    this.fQualifiedAgentName = new StringBuilder(String.valueOf(host)).append("|").append(process).append("|").append(name).toString();
    getPostOffice().getPostOfficeHub().registerClassLoader(IAgentPropertyService.class.getClassLoader(), 
      "AgentPropertyService");

    createMessageService2(IAgentPropertyService.class, this.fQualifiedAgentName, 
      new String[] { "Workstation", "Server" });

    getFeedbackChannel().info(
      new StringBuilder("Registering IIAgentPropertyService for new agent name : ").append(this.fQualifiedAgentName).toString());
  }

  public Map getProperties()
    throws ConnectionException
  {
    this.fFeedback.debug("Got a request to get Agent properties");
    return this.fAgent.IAgent_getIndexedProperties();
  }

  public String getProperty(String property) throws ConnectionException {
    this.fFeedback.debug(new StringBuilder("Got a request to get Agent property [").append(property).append("]").toString());
    ConfigurationManager configMgr = this.fAgent.IAgent_getConfigurationManager();
    return configMgr.getProperty(property);
  }

  /**
   * Wraps the single change in a one-entry map for the profile writer; with no writer set, the
   * request is only logged and no property changes.
   */
  public PropertyAgentMgrResult changeProperty(String propertyName, String newPropertyValue) throws ConnectionException {
    this.fFeedback.debug(new StringBuilder("Got a request to change Agent property: ").append(propertyName).toString());
    if (this.fProfileWriter != null) {
      Map changedProperties = new HashMap();
      changedProperties.put(propertyName, newPropertyValue);
      this.fProfileWriter.profileChanged(changedProperties);
    }
    return null;
  }

  public void setProfileWriter(ILockableProfileWriter profileWriter) {
    this.fProfileWriter = profileWriter;
  }

  /**
   * Registers two hot configuration properties, a lock retry interval and a retry count, each
   * defaulting to 100, and binds them to the lock manager. It then starts the writer on an agent
   * thread named ProfileWriterSpooler and only afterwards stores it in fProfileWriter, so
   * changeProperty never sees this writer before its thread is running.
   */
  private void initializeProfileLockManager(LockableFileManager manager, IPropertyChangeEventNotifier notifier)
  {
    PositiveLongConfigurationProperty prop = new PositiveLongConfigurationProperty(
      "introscope.agent.profile.lock.retry.interval", 
      100L, 
      "Interval between locking attempts for profile", 
      this.fFeedback, 
      this.kModule, 
      this.fAgent.IAgent_getStringLocalizer()) {
    };
    this.fAgent.IAgent_getConfigurationManager().add(prop, true);
    manager.setLockRetryIntervalProperty(prop);
    PositiveIntegerConfigurationProperty nprop = new PositiveIntegerConfigurationProperty(
      "introscope.agent.profile.number.lock.retries", 
      100, 
      "Maximum number of lock retry attempts for profile", 
      this.fFeedback, 
      this.kModule, 
      this.fAgent.IAgent_getStringLocalizer()) {
    };
    this.fAgent.IAgent_getConfigurationManager().add(nprop, true);
    manager.setNumberLockRetriesProperty(nprop);

    ProfileWriter profileWriter = new ProfileWriter(manager, notifier);

    Thread profileWriteSpooler = this.fAgent.IAgent_getAgentThreadFactory().IThreadFactory_createNewThread("ProfileWriterSpooler", profileWriter);
    profileWriteSpooler.start();

    this.fProfileWriter = profileWriter;
  }
}
