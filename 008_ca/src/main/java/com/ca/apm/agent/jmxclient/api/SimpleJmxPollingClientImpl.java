/*
 * Makes the polled node set match the given one by comparing it with getConfigNodes(), then
 * stopping the nodes in the first set of that comparison and starting those in the second.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Set;

public class SimpleJmxPollingClientImpl extends BasicJmxPollingClientImpl implements SimpleJmxPollingClient {

    public SimpleJmxPollingClientImpl() {
    }

    public SimpleJmxPollingClientImpl(boolean isAtcSupportRequired) {
        super(isAtcSupportRequired);
    }

    /**
     * Polls exactly the given nodes: nodes no longer listed are stopped and new ones are started.
     */
    @Override
    public void poll(final Set<JmxNodeInfo> nodes) {
        LOGGER.logDebugMessage("JMX polling requested exclusively for nodes: " + nodes);

        // A closed client ignores the request and leaves every node's polling untouched.
        if (isClosed) {
            LOGGER.logDebugMessage("JMX polling client is closed");

            return;
        }

        // Element 0 goes to stopPolling and element 1 to startPollingNew.
        Set<JmxNodeInfo>[] cat = Utils.getDifferenceAsPairOfSets(getConfigNodes(), nodes);
        Set<JmxNodeInfo> removed = cat[0];
        Set<JmxNodeInfo> newNodes = cat[1];

        stopPolling(removed);
        startPollingNew(newNodes);
    }

}
