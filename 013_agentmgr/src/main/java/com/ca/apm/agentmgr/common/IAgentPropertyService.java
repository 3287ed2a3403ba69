package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

/**
 * This is the service that runs inside an agent and receives messages from Agent Manager
 */
public interface IAgentPropertyService extends IMessageService {
	
	/**
	 * Get all of the properties for the agent
	 * @return the properties
	 * @throws ConnectionException if communication with the agent is not available
	 */	
	public Map getProperties() throws ConnectionException;
	
	
	/**
	 * Get the value of a property of the agent
	 * @return the property value
	 * @param property the name of the property you wish to get
	 * @throws ConnectionException if communication with the agent is not available
	 */	
	public String getProperty(String property) throws ConnectionException;
	
	
	/**
	 * Change a property of the agent
	 * @return PropertyAgentMgrResult
	 * @param propertyName the name of the property you wish to change 
	 * @param newPropertyValue the new value you wish to assign to the property
	 * @throws ConnectionException if communication with the agent is not available
	 */	
	public PropertyAgentMgrResult changeProperty(String propertyName, String newPropertyValue) 
	throws ConnectionException;

}
