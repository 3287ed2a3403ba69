/*
 * Keeps, per registration key, a list of connectors wrapping property callbacks, and delivers
 * property results to every connector under a key. Registering creates a connector whose close
 * notification calls teardown, so a connector removes itself from every key when it closes. A
 * delivery that fails with ConnectionException also tears that connector down. Keys are built with
 * generateHashKey, and teardownListener empties the whole registry.
 */
package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgentMgrPropertyListener
    implements IAgentMgrPropertyListener
{
    private final PostOffice fPostOffice;
    private final IModuleFeedbackChannel kLog;
    private final Module kModule;
	/**
	 * Key - the registration key
	 * Value - List of callbacks associated with the key
	 */
	private final Map<String, List<AgentMgrPropertyNotificationConnector>> kPropertyChangeCallbackConnectors;

    /**
     * Only the log and module are checked; a null post office is accepted here and passed on to
     * each connector created later.
     */
    public AgentMgrPropertyListener(IModuleFeedbackChannel pLog, Module pModule, PostOffice pPostOffice) throws IllegalArgumentException
    {
        if ((pLog == null) || (pModule == null))
        {
            throw new IllegalArgumentException();
        }

        kLog = pLog;
        kModule = pModule;
        fPostOffice = pPostOffice;
        // Concurrent map so notify can read entries without the lock that registration and
        // teardown take.
        kPropertyChangeCallbackConnectors = new ConcurrentHashMap<String, List<AgentMgrPropertyNotificationConnector>>();
    }

    /**
     * Empty hook for subclasses, run at the start of every teardown before any connector is
     * removed.
     */
    protected void onTeardown() {
    }

    /**
     * Scans every key rather than one, so a connector registered under several keys is removed
     * from all of them.
     */
    protected void teardown(CallbackConnector pCallbackConnector) 
    {
        onTeardown();
        
        // the concurrent map allows removing entries while iterating
        Iterator<Map.Entry<String, List<AgentMgrPropertyNotificationConnector>>> propertyChangeCallbackConnectorsIterator =
        		kPropertyChangeCallbackConnectors.entrySet().iterator();

        while (propertyChangeCallbackConnectorsIterator.hasNext())
        {
            Map.Entry<String, List<AgentMgrPropertyNotificationConnector>> currVal = propertyChangeCallbackConnectorsIterator.next();
            List<AgentMgrPropertyNotificationConnector> list = currVal.getValue();
            // Every list is a CopyOnWriteArrayList, whose iterator walks a snapshot, so removing
            // from the list inside this loop does not throw.
            Iterator<AgentMgrPropertyNotificationConnector> connectorIterator = list.iterator();

            while (connectorIterator.hasNext())
            {
            	AgentMgrPropertyNotificationConnector entry = connectorIterator.next();
                if (entry.equals(pCallbackConnector))
                {
                    // Same lock as registration, so removing a connector and dropping an emptied
                    // key cannot interleave with adding to that key.
                    synchronized (kPropertyChangeCallbackConnectors)
                    {
                        //found callback connector to remove
                        list.remove(entry);
                        //if list empty remove key
                        if (list.isEmpty())
                        {
                        	kPropertyChangeCallbackConnectors.remove(currVal.getKey());
                        }
                        else
                        {
                        	kPropertyChangeCallbackConnectors.put(currVal.getKey(), list);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A null callback registers nothing, and a failure to create the connector is only logged;
     * neither case throws.
     */
    public void registerForPropertyChangeUpdates(String pRegistrationKey, AgentMrgPropertyCallback pPropertyCallback)
    		throws ConnectionException 
    {
        AgentMgrPropertyNotificationConnector callbackConnector = null;
        if (pPropertyCallback != null)
        {
            ICallbackConnectorCloseNotification closeNotification =
                new ICallbackConnectorCloseNotification()
            {
                public void closing(CallbackConnector pCallbackConnector)
                {
                    // Lets the connector trigger its own removal when it closes.
                    teardown(pCallbackConnector);
                }
            };

            //create connector for proxy interface
            try {
            	callbackConnector = new AgentMgrPropertyNotificationConnector(fPostOffice, pPropertyCallback, closeNotification);
            } catch (EndpointNotFoundException e) {
                kLog.error("Could not create connector", e);
            }

            if (callbackConnector != null) {
            	// The lock makes the get-then-put atomic, so two registrations under a new key
            	// cannot each create a list and lose one of them.
            	synchronized (kPropertyChangeCallbackConnectors) {
            		List<AgentMgrPropertyNotificationConnector> connectorList = kPropertyChangeCallbackConnectors.get(pRegistrationKey);
            		if (connectorList != null) {
                        connectorList.add(callbackConnector);
                        kPropertyChangeCallbackConnectors.put(pRegistrationKey, connectorList);
            		} else {
                        // A copy-on-write list lets notify and teardown iterate while other
                        // threads add or remove connectors.
                        connectorList = new CopyOnWriteArrayList<AgentMgrPropertyNotificationConnector>();
                        connectorList.add(callbackConnector);
                        kPropertyChangeCallbackConnectors.put(pRegistrationKey, connectorList);
            		}
            	}
            }
        }        
    }

    /**
     * Deliver the property change result to all registered callbacks for
     * the associated hash key
     * 
     * @param pRegistrationKey - the registration key
     * @param pPropertyChangeResult - the result to deliver to the callbacks
     */
	public void notify(String pRegistrationKey, PropertyAgentMgrResult pPropertyChangeResult)
	{	
        // Reads without the lock; the list snapshot taken by the iterator decides which connectors
        // receive this result.
        List<AgentMgrPropertyNotificationConnector> connectorList = kPropertyChangeCallbackConnectors.get(pRegistrationKey);
        if (connectorList != null) {
            AgentMgrPropertyNotificationConnector connectorTemp = null;
            Iterator<AgentMgrPropertyNotificationConnector> connectorIterator = connectorList.iterator();

        	while (connectorIterator.hasNext()) {
                connectorTemp = connectorIterator.next();
                IAgentMgrPropertyNotification notification = getNotificationConnectorInterface(connectorTemp);
    			if (notification != null) {
    				// A null result is still delivered; only the debug message is skipped.
    				if (pPropertyChangeResult != null) {
    					if (kLog.isDebugEnabled(kModule)) {
    	                    kLog.debug(kModule, "Delivering result with error status "
    		                                   + pPropertyChangeResult.getErrorStatus());
                        }
                    }
                    try {
                    	notification.deliverPropertyResult(pPropertyChangeResult);
                    } catch (ConnectionException ce) {
                    	// remove the failed connector
                    	teardown(connectorTemp);
                    }
    			}
        	}
        }
	}

	/**
	 * Only empties the registry: it neither runs onTeardown nor closes the connectors.
	 */
	public void teardownListener()
	{
        // the concurrent map allows removing entries while iterating
        Iterator<Map.Entry<String, List<AgentMgrPropertyNotificationConnector>>> propertyChangeCallbackConnectorsIterator =
        		kPropertyChangeCallbackConnectors.entrySet().iterator();

        while (propertyChangeCallbackConnectorsIterator.hasNext())
        {
            Map.Entry<String, List<AgentMgrPropertyNotificationConnector>> currVal = propertyChangeCallbackConnectorsIterator.next();
            List<AgentMgrPropertyNotificationConnector> list = currVal.getValue();
            list.clear();
            kPropertyChangeCallbackConnectors.remove(currVal.getKey());
        }
        // Also drops any entry added by another thread while the loop above was running.
        kPropertyChangeCallbackConnectors.clear();
	}

    private IAgentMgrPropertyNotification getNotificationConnectorInterface(
            AgentMgrPropertyNotificationConnector pConnector)
    {
        // Throws ClassCastException if the connector's interface object does not implement
        // IAgentMgrPropertyNotification.
        return (IAgentMgrPropertyNotification) pConnector.getInterface();
    }

    /**
     * Example: ("agentA", "heap") gives "agentA_heap"; a null property name returns the agent name
     * as is, even if null, and a null agent name with a property gives "null_heap" through
     * String.valueOf.
     */
    public static String generateHashKey(String pAgentName, String pPropertyName)
    {
        if (pPropertyName == null)
        {
            return pAgentName;
        }
        return new StringBuilder(String.valueOf(pAgentName)).append("_").append(pPropertyName).toString();
    }

}
