/*
 * Hot configuration property wily.TransactionCache.maxDBConnections with default 100, whose set
 * method writes each accepted value into the static TransactionCache.sMaxDBConnections.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

final class MaxDBConnectionsProperty extends PositiveIntegerConfigurationProperty
{
    MaxDBConnectionsProperty(IAgent agent)
    {
        super("wily.TransactionCache.maxDBConnections", 100, agent.IAgent_getModuleFeedback(), VirtualStack.kModule, agent.IAgent_getStringLocalizer());
    }

    public void set(Object newValue)
    {

        int i = ((Integer) newValue).intValue();

        // Negative values are logged at debug level and leave the current limit unchanged, while
        // zero is accepted; a non-Integer argument fails the cast above with ClassCastException.
        if (i < 0)
        {

            VirtualStack.fAgent.IAgent_getModuleFeedback().debug("Invalid value set for the property wily.TransactionCache.maxDBConnections. Hence ignoring the value");
            return;
        }
        else
        {
            TransactionCache.sMaxDBConnections = i;
        }
    }

}
