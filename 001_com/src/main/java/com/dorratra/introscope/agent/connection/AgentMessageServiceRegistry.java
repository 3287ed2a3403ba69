package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registry for agent services. Agent service names are registered with the
 * backend with the name &lt;agentFullName&gt;/&lt;serviceName&gt;, and the
 * agent name may change over time. This class handles re-registration of
 * services based on the name change.
 */
public class AgentMessageServiceRegistry extends MessageServiceRegistry implements IServerConnectionNotification, INameChangeListener {
	/** The connection manager. */
	private final IsengardServerConnectionManager fConnectionManager;
	/** List of registered agent services. */
	private final List fAgentRegistrations = new ArrayList();
	
	/**
	 * Creates a new AgentMessageServiceRegistry.
	 * 
	 * @param feedback					The feedback channel.
	 * @param connectionmanager			The connection manager
	 */
	public AgentMessageServiceRegistry(IModuleFeedbackChannel feedback, IsengardServerConnectionManager connectionmanager) {
		super(feedback, null);
		
		fConnectionManager = connectionmanager;
	}
	
	/**
	 * @see com.dorratra.isengard.container.MessageServiceRegistry#addMessageServiceRegistration(com.dorratra.isengard.container.MessageServiceRegistration)
	 */
	public synchronized IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration registration) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
		// Only registrations asking for the agent-name prefix are tracked and renamed later. All
		// others go to the base registry unchanged.
		if ((registration instanceof AgentMessageServiceRegistration)) {
			AgentMessageServiceRegistration reg = (AgentMessageServiceRegistration) registration;

			if (reg.isPrependAgentNameToRelativeServiceName())
				return addAgentMessageServiceRegistration(reg);
		}			

		return super.addMessageServiceRegistration(registration);
	}
	
	/**
	 * Adds an agent service registration.
	 * 
	 * @param registration					The AgentMessageServiceRegistration to add
	 * @return								A reference to the message service.
	 * @throws EntryAlreadyExistsException	Thrown if the entry already exists.
	 * @throws ConnectionException			Thrown if there is a connection error.
	 * @throws InvalidIsengardInterface		Thrown if the interface is not correct.
	 * @throws InvalidPathException			Thrown if the path is invalid.
	 */
	private synchronized IMessageServiceReference addAgentMessageServiceRegistration(AgentMessageServiceRegistration registration) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
		MessageServiceRegistration namedRegistration = getNamedMessageServiceRegistration( registration );
		// The caller gets the wrapper, not the base reference, so its handle stays valid when a
		// rename swaps the underlying registration.
		IMessageServiceReference ref = super.addMessageServiceRegistration(namedRegistration);
		AgentMessageServiceReference agentServiceRef = new AgentMessageServiceReference(registration, ref);
		fAgentRegistrations.add(agentServiceRef);
		return agentServiceRef;
	}

	/**
	 * Prepends the agent name to the service name.
	 * 
	 * @param registration			The AgentMessageServiceRegistration to modify
	 * @return						The modified MessageServiceRegistration
	 */
	private MessageServiceRegistration getNamedMessageServiceRegistration( AgentMessageServiceRegistration registration )
	{
		String fullAgentName = getFullAgentName( fConnectionManager.getClientInfo() );
		
		String relativeServiceName = registration.getRelativeServiceName();
		
		// With host "h", process "p", agent "a" and relative name "svc", the service is
		// "h|p|a/svc". A null or empty relative name gives plain "h|p|a".
		if (relativeServiceName == null || relativeServiceName.length() == 0)
		{
			relativeServiceName = fullAgentName;
		}
		else
		{
			relativeServiceName = fullAgentName + '/' + relativeServiceName;
		}
		
		// The copy carries the handler, interface, security groups, grouping flag and hub-prefix
		// flag; nothing else from the original is copied.
		MessageServiceRegistration namedRegistration = new MessageServiceRegistration(registration.getHandler(), registration.getInterfaceClass(), relativeServiceName, registration.getSecurityGroups(), registration.isGrouped());
		namedRegistration.setPrependHubNameToRelativeServiceName(registration.isPrependHubNameToRelativeServiceName());
		
		return namedRegistration;
	}
	
	/**
	 * Create the full agent name from the three parts.
	 * 
	 * @param clientInfo Client info with host and process names
	 * @return Full Agent Name
	 */
	private String getFullAgentName(ClientInfo clientInfo)
	{
		// The parts are read at call time, so calling again after a rename yields the new name.
		return MessageFormat.format("{0}|{1}|{2}", clientInfo.getHostName(), clientInfo.getProcessName(), fConnectionManager.getActualAgentName());
	}

	/**
	 * @see com.dorratra.introscope.agent.connection.IServerConnectionNotification#connectionDown()
	 */
	public void connectionDown() {
		noticeDisconnected();
	}

	/**
	 * @see com.dorratra.introscope.agent.connection.IServerConnectionNotification#connectionUp()
	 */
	public void connectionUp() {
		// Reattaches to the post office of whichever server is connected now.
		noticeConnected(fConnectionManager.getConnectedServer().getPostOffice());
	}

	/**
	 * Re-registers all services based on the name change.
	 */
	public synchronized void INameChangeListener_nameChanged(String newName) {
		// Re-register all the agent services for the name change
		for (Iterator iter = fAgentRegistrations.iterator(); iter.hasNext();) {
			AgentMessageServiceReference ref = (AgentMessageServiceReference) iter.next();
			// The old registration is removed before the new one is added. The name comes from the
			// connection manager, not from newName.
			ref.unregisterActualReference();
			
			MessageServiceRegistration namedServiceRegistration = getNamedMessageServiceRegistration( ref.fOriginalServiceRegistration );

			try
			{
				ref.fActualServiceReference = super.addMessageServiceRegistration(namedServiceRegistration);
			}
			catch (Exception e)
			{
				// On failure the reference keeps a null actual reference and the error is logged
				// only at debug. The service stays unregistered until the next name change retries
				// it.
				getModuleFeedback().debug(e);
			}
		}
	}
	
	/**
	 * Removes an agent service reference.
	 * 
	 * @param reference			The service reference to remove
	 * @return True on success
	 */
	public synchronized boolean removeAgentServiceReference(AgentMessageServiceReference reference) {
		// Returns false if the reference is not tracked.
		return fAgentRegistrations.remove(reference);
	}
	
	/**
	 * Reference to agent service. This class is necessary so that the same
	 * IMessageServiceReference can be used by the user if the agent name changes.
	 */
	private class AgentMessageServiceReference implements IMessageServiceReference {
		/** The IMessageServiceReference to the actualMessageService. */
		IMessageServiceReference fActualServiceReference;
		/** The AgentMessageServiceRegistration object. */
		AgentMessageServiceRegistration fOriginalServiceRegistration;

		/**
		 * Creates a new AgentMessageServiceReference.
		 * 
		 * @param originalServiceRegistration	The AgentMessageServiceRegistration object.
		 * @param actualServiceReference		The actual IMessageServiceReference to the message service.
		 */
		public AgentMessageServiceReference(AgentMessageServiceRegistration originalServiceRegistration, IMessageServiceReference actualServiceReference) {
			// The original registration is kept so the prefixed name can be rebuilt on every agent
			// rename.
			fOriginalServiceRegistration = originalServiceRegistration;
			fActualServiceReference = actualServiceReference;
		}

		/**
		 * Unregisters the message service.
		 */
		public void unregister() {
			// Removed from tracking first so a later rename does not register it again.
			removeAgentServiceReference(this);
			unregisterActualReference();
		}
		
		/**
		 * Unregisters an actual message service.
		 */
		void unregisterActualReference() {
			// Null after an unregister or a failed re-registration, so unregistering twice does
			// nothing the second time.
			if (fActualServiceReference != null) {
				fActualServiceReference.unregister();
				fActualServiceReference = null;
			}
		}
	}
}
