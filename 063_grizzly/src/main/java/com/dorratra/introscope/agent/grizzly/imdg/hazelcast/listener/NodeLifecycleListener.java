/*
 * Logs each lifecycle state change of the local Hazelcast node at info level; a null event gets a
 * trace line instead, and no state is acted on.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.listener;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;

public class NodeLifecycleListener implements LifecycleListener {
    @Override
    public void stateChanged(LifecycleEvent event) {
        if (event == null) {
            ConnectionHolder.getInstance().logTrace(" $$$ NodeLifecycleListener - event is NULL");
            return;
        }
        ConnectionHolder.getInstance().logInfo(" $$$ NodeLifecycleListener - " + event);

    }
}
