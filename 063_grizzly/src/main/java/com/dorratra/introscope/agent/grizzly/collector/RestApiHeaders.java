/*
 * Names the HTTP header keys that a probe sends when it connects. It copies those headers into a
 * ConnRestApiHeadersData and records the caller's host name on it.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;

import jakarta.ws.rs.core.MultivaluedMap;

import org.glassfish.grizzly.http.server.Request;

public class RestApiHeaders
{
    public static final String PROBE = "probe";
    public static final String INST_ID = "instid";
    public static final String PID = "pid";
    public static final String CONNECTION_TYPE = "connectionType";   // Data or Command Connection
    public static final String VERSION = "version";
    public static final String RETRY_CONNECTION = "retryConn";
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private RestApiHeaders()
    {
    }

    /**
     * getFirst gives the first value of each header, or null when the header is absent, so any
     * field of the result may be null.
     */
    public static ConnRestApiHeadersData getConnHeaderData(MultivaluedMap<String, String> headers)
    {
        ConnRestApiHeadersData apiHeaders = new ConnRestApiHeadersData();
        apiHeaders.setConnectionType(headers.getFirst(CONNECTION_TYPE));
        apiHeaders.setPid(headers.getFirst(PID));
        apiHeaders.setInstaId(headers.getFirst(INST_ID));
        apiHeaders.setVersion(headers.getFirst(VERSION));
        apiHeaders.setProbe(headers.getFirst(PROBE));
        apiHeaders.setRetryMessage(headers.getFirst(RETRY_CONNECTION));
        return apiHeaders;
    }

    /**
     * Writes the host name into apiHeaders instead of returning it; a null request leaves
     * apiHeaders unchanged.
     */
    public static void getRequestHostname(ConnRestApiHeadersData apiHeaders, Request request)
    {
        if(request == null)
        {
            return;
        }

        // Prefer the forwarded address, falling back to the remote host
        String hostnameForLb = request.getHeader(X_FORWARDED_FOR);
        // The forwarded header is stored as sent, which by the standard may be a comma-separated
        // list of addresses.
        if(hostnameForLb != null)
        {
            apiHeaders.setRequestHostName(hostnameForLb);
        }
        else
        {
            String remoteHost = request.getRemoteHost();
            // When there is neither a forwarded header nor a remote host, the host name stays
            // unchanged.
            if(remoteHost != null)
            {
                apiHeaders.setRequestHostName(remoteHost);
            }
        }
    }

}
