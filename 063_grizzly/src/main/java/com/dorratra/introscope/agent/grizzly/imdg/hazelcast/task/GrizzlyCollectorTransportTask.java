/*
 * Serializable task that, when called, passes a message and its REST API headers to the HTTP
 * collector transport singleton and keeps the reply. Because the reply is stored in response as
 * well as returned, getResponse gives null until call has run.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.transport.CollectorTransport;
import com.dorratra.introscope.agent.grizzly.transport.HttpCollectorTransport;

public class GrizzlyCollectorTransportTask implements RemoteNodeTask {
    private String message;
    private ConnRestApiHeadersData apiHeadersData;
    private String response;

    public GrizzlyCollectorTransportTask(String message, ConnRestApiHeadersData apiHeadersData) {

        this.message = message;
        this.apiHeadersData = apiHeadersData;
    }

    @Override
    public String call() throws Exception {
        CollectorTransport transport = HttpCollectorTransport.getInstance();
        this.response = transport.processMessage(this.message, this.apiHeadersData);
        return this.response;
    }

    @Override
    public String getResponse() {
        return response;
    }
}
