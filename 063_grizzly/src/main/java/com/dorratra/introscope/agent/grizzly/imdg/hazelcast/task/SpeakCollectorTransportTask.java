/*
 * Serializable task that, when called, sends a message with its REST API headers through the speak
 * collector transport singleton and keeps the reply. The reply is kept in response as well as
 * returned, so getResponse gives null until call has run.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.transport.CollectorTransport;
import com.dorratra.introscope.agent.grizzly.transport.SpeakCollectorTransport;

public class SpeakCollectorTransportTask implements RemoteNodeTask {

    private final String message;
    private ConnRestApiHeadersData apiHeadersData ;
    private String response;

    public SpeakCollectorTransportTask(String message, ConnRestApiHeadersData apiHeadersData) {

        this.message = message;
        this.apiHeadersData = apiHeadersData;
    }

    @Override
    public String call() throws Exception {

        CollectorTransport transport = SpeakCollectorTransport.getInstance();
        this.response = transport.processMessage(message, this.apiHeadersData);

        return response;
    }

    @Override
    public String getResponse() {
        return response;
    }
}
