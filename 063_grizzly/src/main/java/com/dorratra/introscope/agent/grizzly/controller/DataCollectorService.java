package com.dorratra.introscope.agent.grizzly.controller;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.RestApiHeaders;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.transport.CollectorTransport;
import com.dorratra.introscope.agent.grizzly.transport.CollectorTransportFactory;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import org.glassfish.grizzly.http.server.Request;

/**
 * The data collector controller.  All APM agent requests come through this endpoint
 *
 */
@Path("/datacollector")
public class DataCollectorService {

    /**
     * the healthz status response
     */
    public static final String STATUS_HEALTHY_RESPONSE = "{\"status\":\"healthy\"}";

    /**
     * DataCollectorService constructor
     */
    public DataCollectorService() {
    }

    /**
     * main point of entry from the agent on the /datacollector/dataConn endpoint.
     * Agents can send several types of data to this endpoint including:
     * *connection messages,
     * *metric data, and
     * *hello (ping) messages.
     * If the message is a command connection message, the request host name is recorded before the message
     * is handed to the transport.
     *
     * @param request the request from the agent
     * @param headers the headers of the request to the collector, may be used to identify the agent properties
     * @param message the message from the agent
     * @return the response or response headers to send back to the agent
     */
    @POST
    @Path("/dataConn")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String dataConn(@Context Request request, @Context HttpHeaders headers, String message) {
        // The header object is built before any use, and the connection flag and host name below
        // are stored on it, so the transport lookup and processMessage both see them.
        ConnRestApiHeadersData probeHeaderData = RestApiHeaders.getConnHeaderData(headers.getRequestHeaders());
        // Set the flag before the transport is chosen, because getTransport receives this same
        // object and would otherwise see the flag unset.
        probeHeaderData.setConnectionMessage(ConnectionHolder.getInstance().isCommandConnMessage(message));
        if (probeHeaderData.isConnectionMessage()) {
            // Only connection messages pay for the host name lookup. For other messages the host
            // name is left as getConnHeaderData produced it.
            RestApiHeaders.getRequestHostname(probeHeaderData, request);
        }
        CollectorTransport transport = CollectorTransportFactory.getInstance().getTransport(probeHeaderData);
        return transport.processMessage(message, probeHeaderData);
    }

    /**
     * called from the agent to ping the manager.  A request carrying a retry message is treated as a
     * connection message.
     *
     * @param request the request from the agent
     * @param headers the headers of the request to the collector, may be used to identify the agent properties
     * @return the response or response headers to send back to the agent
     */
    @GET
    @Path("/speak")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String speak(@Context Request request, @Context HttpHeaders headers) {
        ConnRestApiHeadersData probeHeaderData = RestApiHeaders.getConnHeaderData(headers.getRequestHeaders());
        // speak has no body, so whether this is a connection message depends only on the retry
        // header. A null, empty or blank retry message means an ordinary ping.
        probeHeaderData.setConnectionMessage(probeHeaderData.canRetryConnection());
        if (probeHeaderData.isConnectionMessage()) {
            RestApiHeaders.getRequestHostname(probeHeaderData, request);
        }
        CollectorTransport transport = CollectorTransportFactory.getInstance().getSpeakTransport(probeHeaderData);
        // A GET carries no message body, so null is passed on. The speak transport must accept a
        // null message.
        return transport.processMessage(null, probeHeaderData);
    }

    /**
     * called from the agent when it disconnects.
     *
     * @param request the request from the agent
     * @param headers the headers of the request to the collector, may be used to identify the agent properties
     * @return the response or response headers to send back to the agent
     */
    @GET
    @Path("/disconnect")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String disconnect(@Context Request request, @Context HttpHeaders headers) {
        ConnRestApiHeadersData probeHeaderData = RestApiHeaders.getConnHeaderData(headers.getRequestHeaders());
        // Disconnect never sets the connection flag or records the host name. The transport gets
        // the headers exactly as parsed.
        CollectorTransport transport = CollectorTransportFactory.getInstance().getDisconnectTransport(probeHeaderData);
        return transport.processMessage(null, probeHeaderData);
    }

    /**
     * The Collector health check.
     *
     * @param headers the headers of the request to the collector, may be used to identify the agent properties
     * @return the healthy status response
     */
    @GET
    @Path("/healthz")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String health(@Context HttpHeaders headers) {
        // This returns a fixed body without touching headers or transports. It reports healthy
        // whenever this endpoint is reachable.
        return STATUS_HEALTHY_RESPONSE;
    }
}
