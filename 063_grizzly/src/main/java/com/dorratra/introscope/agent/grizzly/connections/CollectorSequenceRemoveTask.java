/*
 * A Runnable that goes through every data connection registered in ConnectionHolder. It asks each
 * connection's listener to remove orphan sequences older than the given expiry, and sums the
 * counts removed so they can be logged at debug level.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;

import java.util.Map;
import java.util.Set;

public class CollectorSequenceRemoveTask implements Runnable
{
    /**
     * Passed unchanged to removeOrphanSequences, which decides its unit.
     */
    private int expiry;

    public CollectorSequenceRemoveTask(int expiry)
    {
        this.expiry = expiry;
    }

    @Override
    public void run()
    {
        Map<String, GrizzlyDataConnection> dataConnections = ConnectionHolder.getInstance().getDataConnections();
        int removedCount;
        int totalCount = 0;
        Set<Map.Entry<String, GrizzlyDataConnection>> dataConnEntries = dataConnections.entrySet();
        for(Map.Entry<String, GrizzlyDataConnection> dataConnectionEntry: dataConnEntries)
        {
            GrizzlyDataConnection dataConnection =  dataConnectionEntry.getValue();
            // Connections without a listener are skipped and add nothing to the total.
            if(dataConnection.getListener() != null)
            {
                removedCount = dataConnection.getListener().removeOrphanSequences(expiry);
                totalCount += removedCount;
            }
        }
        // The total is only logged, and only when debug logging is on.
        if(ConnectionHolder.getInstance().isDebugEnabled())
        {
            ConnectionHolder.getInstance().logDebug("CollectorSequenceRemoveTask : Expired Entries Total Count=" + totalCount);
        }
    }

}
