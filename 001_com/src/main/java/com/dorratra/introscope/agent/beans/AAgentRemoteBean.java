package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.INameChangeListener;

/**
 * Base for remote beans that register a message service under HOST|PROCESS|NAME; the listener from
 * createChangeListener does the registering on each name event.
 */
public abstract class AAgentRemoteBean extends AIsengardBean
{
	private IAgent fAgent;
	private String fAgentHost;
	private String fAgentProcess;
	private String fQualifiedAgentName;
	private INameChangeListener fChangeListener;
	
	/**
	 * Flag for whether or not the bean is active.
	 */
	private volatile boolean fActive;
	
    /**
     * Create the bean and its name change listener
     */
    public AAgentRemoteBean()
    {
		super();
		// This runs inside the base constructor, before subclass field initializers, so an
		// override must not rely on its own fields here; it may read them later, when an event
		// fires.
		setChangeListener(createChangeListener());
    }
    
    /**
     * Set the Agent that is associated with this bean
     */
	public void setAgent(IAgent agent)
	{
		fAgent = agent;
	}	
	
    /**
     * Get the Agent that is associated with this bean
     */
	public IAgent getAgent()
	{
		return fAgent;
	}
	
    /**
     * Set host name
     */
	public void setAgentHost(String agentHost)
	{
		fAgentHost = agentHost;
	}
	
    /**
     * Get host name
     */
	public String getAgentHost()
	{
		return fAgentHost;
	}
	
    /**
     * Set process
     */
	public void setAgentProcess(String agentProcess)
	{
		fAgentProcess = agentProcess;
	}
	
    /**
     * Get the process name
     */
	public String getAgentProcess()
	{
		return fAgentProcess;
	}
	
    /**
     * Set the qualified Agent name.  The qualified Agent name consists of the following form: HOST|PROCESS|FULLPATH.
     */
	public void setQualifiedAgentName(String agentName)
	{
		fQualifiedAgentName = agentName;
	}
	
    /**
     * Get the qualified Agent name
     */
	public String getQualifiedAgentName()
	{
		return fQualifiedAgentName;
	}
    
    /**
     * Set the IAgentPath name change listener
     */
	private void setChangeListener(INameChangeListener changeListener)
	{
		fChangeListener = changeListener;
	}
	
    /**
     * Get the current IAgentPath name change listener
     */
	protected INameChangeListener getChangeListener()
	{
		return fChangeListener;	
	}
	
	abstract protected INameChangeListener createChangeListener();
	
    /**
     * Activate bean
     */
    public void activate() throws IsengardException
    {
    	// The agent comes from the bean descriptor, so getAgent() returns null until activation.
    	setAgent((IAgent) getBeanDescriptor().getInstanceData());
    	fAgent.IAgent_getModuleFeedback().debug("Activating remote bean " + this);
    	
        String[] hostProcessAgent = getAgent().IAgent_getHostProcessAgentTriplet();
        // Index 0 is the host and 1 the process; the name part comes from name change events.
        setAgentHost(hostProcessAgent[0]);
        setAgentProcess(hostProcessAgent[1]);
        
        // Host and process must be set before the listener is added, because the listener builds
        // the qualified name from them.
        fActive = true;
        getAgent().IAgent_addNegotiatedNameChangeListener(getChangeListener());
    }
    
    abstract protected Class getServiceClass();

    
	public void passivate()
	{
		fAgent.IAgent_getModuleFeedback().debug("Passivating remote bean" + this);
		INameChangeListener listener = getChangeListener();
		// The listener is removed before the bean is marked inactive and before the base
		// passivation runs.
		if(listener != null)
			getAgent().IAgent_removeNegotiatedNameChangeListener(listener);
		
		fActive = false;

		super.passivate();
	}
	
	/**
     * Determines if the bean is active or not.
     */
	private boolean isActive(){
		return fActive;
	}
    
	/**
	 * A wrapper method for destroyMessageService(), intended explicitly for name
	 * change listeners that run the risk of throwing an exception that can be
	 * handled internally by the listener.
	 */
	public void destroyMessageServiceFromListener(Class serviceClass) throws InvalidPathException, InvalidIsengardInterface, ConnectionException
	{
		// Uses the current qualified name, so it must run before setQualifiedAgentName replaces
		// it.
		destroyMessageService(serviceClass, getQualifiedAgentName());
	}

	/**
	 * A wrapper method for createMessageService(), intended explicitly for name
	 * change listeners that run the risk of throwing an exception that can be
	 * handled internally by the listener.
	 */
	public void createMessageServiceFromListener(Class serviceClass, String qualifiedAgentName, String[] types) throws EntryAlreadyExistsException,
			InvalidPathException, InvalidIsengardInterface, ConnectionException
	{
		createMessageService(serviceClass,
				getQualifiedAgentName(),
				new String[] {"Workstation", "Server"});
	}

}
