/*
 * Keeps a map from a registration key, as built by generateHashKey, to a CopyOnWriteArrayList of
 * callback connectors. registerForPropertyChangeUpdates wraps each callback in a new connector and
 * appends it under its key. notify delivers a result to every connector under that key. A
 * connector is dropped through teardown when its delivery throws ConnectionException or when it
 * reports closing, and a key whose list becomes empty is removed. teardownListener empties the
 * whole map.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 *  This is a listener that listens for all property changes go over the system 
 *  this is considered a global observer of property changes and will propagate
 *  propery changes out.
 *
 */
public class AgentMgrPropertyListener implements IAgentMgrPropertyListener {

	private final PostOffice fPostOffice;
	private final IModuleFeedbackChannel kLog;
	private final Module kModule;
	/**
	 * Maps a key to a CopyOnWriteArrayList of AgentMgrPropertyNotificationConnector; teardown
	 * removes a key once its list is empty.
	 */
	private final Map kPropertyChangeCallbackConnectors;
	
	
	public AgentMgrPropertyListener(final IModuleFeedbackChannel log, final Module module, final PostOffice po) 
		throws IllegalArgumentException {
		// Only the log and the module are checked; a null post office is accepted here.
		if (log == null || module == null) {
			throw new IllegalArgumentException();
		}
		kLog = log;
		kModule = module;
		fPostOffice = po;
		kPropertyChangeCallbackConnectors = new ConcurrentHashMap();
	}
	
	/**
	 * Empty hook that runs at the start of every teardown, so subclasses can react to a connector
	 * leaving.
	 */
	protected void onTeardown() {
		
	}
	
	/**
	 * A connector does not record its key, so every entry is scanned and any list holding an equal
	 * connector loses it.
	 */
	protected void teardown(final CallbackConnector connector) {
		onTeardown();
		for (final Iterator iter = kPropertyChangeCallbackConnectors.entrySet().iterator(); 
			iter.hasNext();) {
				final Map.Entry currVal = (Map.Entry)iter.next();
				// A CopyOnWriteArrayList iterator walks a snapshot, so removing from the list
				// inside this loop does not throw.
				final CopyOnWriteArrayList  list = (CopyOnWriteArrayList)currVal.getValue();
				Iterator i = list.iterator();
				while (i.hasNext()) {
					AgentMgrPropertyNotificationConnector connectorIterator = (AgentMgrPropertyNotificationConnector) i.next();
					if (connectorIterator.equals(connector)) {
						// Uses the same lock as registration, so an add cannot slip in between the
						// removal and the empty check.
						synchronized (kPropertyChangeCallbackConnectors) {
						list.remove(connectorIterator);
						if (list.isEmpty()) {
							// Dropping the emptied key makes notify find null for it and skip it.
							kPropertyChangeCallbackConnectors.remove(currVal.getKey());
						} else {
							kPropertyChangeCallbackConnectors.put(currVal.getKey(), list);
						}
						}
					}
				}
		}

	}
	
	//create a new CallbackConnector and add it to our structure
	public void registerForPropertyChangeUpdates(final String regKey, 
			final AgentMrgPropertyCallback callback) throws ConnectionException {
		AgentMgrPropertyNotificationConnector callbackConnector = null;
		if (callback != null) {
			// When the framework reports that the connector is closing, it is removed from the map
			// through teardown.
			final ICallbackConnectorCloseNotification closeNotification = new ICallbackConnectorCloseNotification() {  
				public void closing(final CallbackConnector connector)  
				{  
				    teardown(connector);  
				}  
			};  
        
			//create a new callback connector and register it with the local structure
			try {
				 callbackConnector = new AgentMgrPropertyNotificationConnector(fPostOffice, callback, closeNotification);
			} catch (EndpointNotFoundException e) {
				// If the endpoint is missing, the error is logged, nothing is registered and the
				// caller gets no exception.
				kLog.error("Could not create connector", e);
			}  			
		
			if (callbackConnector != null) {
				// Locking makes the get, create and put one step, so two registrations under a new
				// key cannot each create a list and overwrite each other.
				synchronized (kPropertyChangeCallbackConnectors) {
					CopyOnWriteArrayList connectorList = 
							(CopyOnWriteArrayList) kPropertyChangeCallbackConnectors.get(regKey);
					if (connectorList != null) {
						connectorList.add(callbackConnector);
						kPropertyChangeCallbackConnectors.put(regKey, connectorList);
					} else {
						connectorList = new CopyOnWriteArrayList();
						connectorList.add(callbackConnector);
						kPropertyChangeCallbackConnectors.put(regKey, connectorList);
					}
				}		
			}
		}

	}
	
	/**
	 * Reads without the lock; the iteration runs over a snapshot, so connectors added or removed
	 * meanwhile do not disturb it.
	 */
	public void notify(final String regKey, PropertyAgentMgrResult result)  {
		final CopyOnWriteArrayList connectorList = 
			(CopyOnWriteArrayList) kPropertyChangeCallbackConnectors.get(regKey);
		if (connectorList != null) {
			Iterator i = connectorList.iterator();
			while (i.hasNext()) {
				AgentMgrPropertyNotificationConnector connectorTemp = (AgentMgrPropertyNotificationConnector) i.next();
				final IAgentMgrPropertyNotification notification = getNotificationConnectorInterface(connectorTemp);
				if (notification != null) {
					// A null result skips the debug message but is still delivered.
					if (result != null && kLog.isDebugEnabled(kModule)) {
						kLog.debug(kModule, "Delivering result with error status " + result.getErrorStatus());
					}
					
					try {
						notification.deliverPropertyResult(result);
					} catch (ConnectionException cce) {
					
						// A failed delivery removes only this connector; the loop goes on to the
						// rest of the snapshot.
						teardown(connectorTemp);
					}
				}
			}
		}
	}
	
	/**
	 * Each list is cleared before its key is removed, so a notify already iterating one of these
	 * lists keeps its snapshot.
	 */
	public void teardownListener() {
		for (final Iterator iter = kPropertyChangeCallbackConnectors.entrySet().iterator(); 
			iter.hasNext();) {
				final Map.Entry currVal = (Map.Entry)iter.next();
				final CopyOnWriteArrayList  list = (CopyOnWriteArrayList)currVal.getValue();
				list.clear();
				kPropertyChangeCallbackConnectors.remove(currVal.getKey());
		}
		kPropertyChangeCallbackConnectors.clear();
	}
		
	//return the Notification interface for the connector
	private IAgentMgrPropertyNotification getNotificationConnectorInterface(final AgentMgrPropertyNotificationConnector connector) {
		return (IAgentMgrPropertyNotification) connector.getInterface();
	}
	
	/**
	 * For example, ("AgentA", "x.y") gives "AgentA_x.y"; a null property name gives just "AgentA".
	 */
	public static String generateHashKey(String agentName, String propertyName) {
		if(propertyName == null) {
			return agentName;
		}
		return agentName +  "_" + propertyName;
	}
	
	
}
