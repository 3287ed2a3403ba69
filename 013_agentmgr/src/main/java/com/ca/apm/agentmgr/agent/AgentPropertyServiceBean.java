/*
 * Runs inside an agent and serves Agent Manager requests to read or change the agent's properties,
 * which go through the agent's ConfigurationManager. activate() must run first: it takes the agent
 * from the bean descriptor and registers the service under the key "host|process|name". It also
 * builds the property listener and hooks agent name changes so the service is re-registered under
 * the new name. A change whose result status is 90 is also handed to the profile writer, if one is
 * set. passivate() tears down the listener and shuts down the writer.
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
import java.util.Iterator;
import java.util.Map;

/**
 * This is bean running in agent that receives messages from Agent Manager
 */
public class AgentPropertyServiceBean extends AIsengardBean implements IAgentPropertyService {

	/**
	 * Set only in activate(); every other method reads the agent through it, so none can run
	 * before activation.
	 */
	private IAgent fAgent; 
	private IModuleFeedbackChannel fFeedback;
	private String fAgentHost;
	private String fAgentProcess;
	/**
	 * The "host|process|name" key the service is registered under; it is reset to null when
	 * re-registration fails, so the next name change skips destroying a service that no longer
	 * exists.
	 */
	private String fQualifiedAgentName;
	private AgentMgrPropertyListener fPropertyChangeListener;
	/**
	 * Stays null until setProfileWriter or initializeProfileLockManager sets it; while it is null,
	 * changeProperty still applies changes but does not forward them to a writer.
	 */
	private ILockableProfileWriter fProfileWriter = null;
	private final Module kModule = new Module("Agent Manger Property Service");
	
	@Override
	public void activate() throws Exception {
		this.fAgent = (IAgent) getBeanDescriptor().getInstanceData();
		this.fFeedback = getFeedbackChannel();
		this.fFeedback.info("Activated Agent Propertty Service bean.");
		// The triplet is read by position: index 0 is the host, 1 the process and 2 the agent
		// name.
		String[] hostProcessAgent = this.fAgent.IAgent_getHostProcessAgentTriplet();
		this.fAgentHost = hostProcessAgent[0];
		this.fAgentProcess = hostProcessAgent[1];
		String name = hostProcessAgent[2];
		registerBean(this.fAgentHost, this.fAgentProcess, name);
		// The listener is built only after registration succeeds; if registerBean throws, the
		// listener stays null and passivate skips its teardown.
		fPropertyChangeListener = new AgentMgrPropertyListener(getFeedbackChannel(), kModule, getPostOffice());
		this.fAgent.IAgent_addNegotiatedNameChangeListener(createChangeListener());
	}
	
	/**
	 * Both fields may be null here, because activation can fail part way and a profile writer may
	 * never be set.
	 */
	public void passivate() {
		if (fPropertyChangeListener != null) {
			fPropertyChangeListener.teardownListener();
		}
		if (fProfileWriter != null) {
			fProfileWriter.shutdown();
		}
	}

	@Override
	protected Class getServiceClass() {
		return IAgentPropertyService.class;
	}
	
	//Create anonymous listener that re-registers the service under the new agent name
	private INameChangeListener createChangeListener() {
		return new INameChangeListener() {
			public void INameChangeListener_nameChanged(String newName) {
				try {
					// Only a name that was registered before is destroyed; null means there was no
					// registration or the last one failed.
					if (fQualifiedAgentName != null){
						destroyMessageService(IAgentPropertyService.class, fQualifiedAgentName);
					}
					registerBean(fAgentHost, fAgentProcess, newName);
				} catch (Exception e) {
					fAgent.IAgent_getModuleFeedback().error("Failed to re-register " +
							"IAgentPropertyService on Agent name change event.");
					// Clearing the key marks the service as unregistered, so a later change will
					// not try to destroy it.
					fQualifiedAgentName = null;
				}
			}

		};
	}
	
	private void registerBean(String host, String process, String name) throws Exception {
		// For example, host "h1", process "Tomcat" and name "AgentA" give the key
		// "h1|Tomcat|AgentA".
		this.fQualifiedAgentName = host + "|" + process + "|" + name;
		// The interface's class loader is registered with the hub before the service is created on
		// the next line.
		getPostOffice().getPostOfficeHub().registerClassLoader(IAgentPropertyService.class.getClassLoader(), "AgentPropertyService");
		createMessageService2(IAgentPropertyService.class, fQualifiedAgentName, new String[] {"Workstation", "Server"});
		getFeedbackChannel().info("Registering IIAgentPropertyService for new agent name : " + this.fQualifiedAgentName); 
	}
	
	@Override
	public Map getProperties() throws ConnectionException {
		fFeedback.debug("Got a request to get Agent properties");
		ConfigurationManager configMgr = this.fAgent.IAgent_getConfigurationManager();
		return configMgr.getProperties();
	}

	@Override
	public String getProperty(String property) throws ConnectionException {
		fFeedback.debug("Got a request to get Agent property [" + property + "]"); 
		ConfigurationManager configMgr = this.fAgent.IAgent_getConfigurationManager();
		return configMgr.getProperty(property);
	}
	
	@Override
	public PropertyAgentMgrResult changeProperty(String propertyName, String newPropertyValue)
			throws ConnectionException {
		fFeedback.debug("Got a request to change Agent property: " + propertyName);
		PropertyAgentMgrResult result = null;
		// Get configManager so we can get the property map
	    ConfigurationManager configMgr = this.fAgent.IAgent_getConfigurationManager();
	    // Builds a one-entry map so that a single change goes through the same onChange call used
	    // for property maps.
	    boolean batchProcess = false;
	    Map prop = new HashMap();
	    prop.put(propertyName, newPropertyValue);
	    Map propertyChangeResult = configMgr.onChange(prop, batchProcess, fQualifiedAgentName, 10);
	    // Each returned entry is logged; if there are several, result ends up as the last one
	    // iterated.
	    Iterator i = propertyChangeResult.keySet().iterator();
	    while (i.hasNext()) {
	   	   PropertyAgentMgrResult propertyResult = (PropertyAgentMgrResult) propertyChangeResult.get(i.next());
	   	   result = propertyResult;
	   	   fFeedback.debug("Try to change property: " + propertyName +
	   			"; the result is " + propertyResult.getStatus() + "/" + propertyResult.getCauseVerbose());
	    }
	    // Only a status of exactly 90 causes the change to be passed to the writer, as a fresh
	    // one-entry map.
	    if ((fProfileWriter != null) && (result.getStatus() == 90)) {
	   	   Map changedProperties = new HashMap();
	   	   changedProperties.put(propertyName, newPropertyValue);
	   	   fProfileWriter.profileChanged(changedProperties);
	    }
	    return result;
	}

	public void setProfileWriter(ILockableProfileWriter profileWriter) {
        this.fProfileWriter = profileWriter;
	}

	private void initializeProfileLockManager(LockableFileManager manager, IPropertyChangeEventNotifier notifier) {
			// Registers the retry interval, default 100, with the agent's configuration manager
			// and hands the same property object to the lock manager.
			PositiveLongConfigurationProperty prop = 
				new PositiveLongConfigurationProperty(
					"introscope.agent.profile.lock.retry.interval", 
					new Long(100), 
					"Interval between locking attempts for profile", 
					this.fFeedback, 
					this.kModule, 
					this.fAgent.IAgent_getStringLocalizer()) {};
			
			fAgent.IAgent_getConfigurationManager().add(prop, true);
			manager.setLockRetryIntervalProperty(prop);
		
			// Registers the retry count, default 100, in the same way as the interval above.
			PositiveIntegerConfigurationProperty nprop = 
				new PositiveIntegerConfigurationProperty(
					"introscope.agent.profile.number.lock.retries", 
					new Integer(100), 
					"Maximum number of lock retry attempts for profile", 
					this.fFeedback, 
					this.kModule, 
					this.fAgent.IAgent_getStringLocalizer()) {};
			
			fAgent.IAgent_getConfigurationManager().add(nprop, true);
			manager.setNumberLockRetriesProperty(nprop);
			
			ProfileWriter profileWriter = new ProfileWriter(manager, notifier);

			// The writer runs on its own agent thread named "ProfileWriterSpooler", which is
			// started before the field is set.
			Thread profileWriteSpooler = 
				fAgent.IAgent_getAgentThreadFactory().IThreadFactory_createNewThread("ProfileWriterSpooler", profileWriter);
			profileWriteSpooler.start();
			
			// Once this is set, successful changes in changeProperty reach the writer, and
			// passivate shuts it down.
			fProfileWriter = profileWriter;			
		}

}
