/*
 * Callable returning a String that is also Serializable, exposing its last reply.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

public interface RemoteNodeTask extends Callable<String>, Serializable {
    public String getResponse();
}
