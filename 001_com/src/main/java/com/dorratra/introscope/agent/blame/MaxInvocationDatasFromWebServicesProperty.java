/*
 * Hot configuration property wily.TransactionCache.maxInvocationDatasFromWebServices with default
 * 20; set stores each new value, without range checks, in a volatile field so readers on other
 * threads see the latest one.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

final class MaxInvocationDatasFromWebServicesProperty extends IntegerConfigurationProperty
{
	volatile int value;
	
	MaxInvocationDatasFromWebServicesProperty(IAgent agent)
	{
		super("wily.TransactionCache.maxInvocationDatasFromWebServices", 20, agent.IAgent_getModuleFeedback(), VirtualStack.kModule, agent.IAgent_getStringLocalizer());
	}


	public void set(Object pNewValue)
	{
		value = (Integer)pNewValue;
	}
}
