package com.dorratra.introscope.agent.grizzly.transport;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;

/**
 * Data Collector Transport
 */
public interface CollectorTransport {

    /**
     * Process the collector data
     * @param message
     * @param apiHeadersData
     * @return 
     */
    public String processMessage( String message, ConnRestApiHeadersData apiHeadersData );
}
