/*
 * Serializable task that, when called, hands a message and its REST API headers to the disconnect
 * collector transport singleton and keeps the transport's reply. The reply is stored in response
 * as well as returned, so getResponse yields it only after call has run and gives null before
 * that.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.transport.CollectorTransport;
import com.dorratra.introscope.agent.grizzly.transport.DisconnectCollectorTransport;

public class DisconnectCollectorTransportTask implements RemoteNodeTask {
    private String message;
    private ConnRestApiHeadersData apiHeadersData;
    private String response;

    public DisconnectCollectorTransportTask(String message, ConnRestApiHeadersData apiHeadersData) {

        this.message = message;
        this.apiHeadersData = apiHeadersData;
    }

    @Override
    public String call() throws Exception {
        CollectorTransport transport = DisconnectCollectorTransport.getInstance();
        this.response = transport.processMessage(this.message, this.apiHeadersData);
        return this.response;
    }

    @Override
    public String getResponse() {
        return response;
    }
}
