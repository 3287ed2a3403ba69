/*
 * Adapts ArfCommandConnection to a request/response HTTP model that has no transport of its own.
 * Messages sent to the probe are stored in a pending response, and response() hands that out once.
 * Incoming messages are passed to the connection listener. The connection counts as alive from the
 * last ping time that ConnectionHolder records for its instance id. Closing it removes its entries
 * from ConnectionHolder and from the cluster service, if one is set, and reports a disconnect
 * metric.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfCommandConnection;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;
import com.dorratra.introscope.agent.collector.CollectorAgentInfo;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.ReportMetrics;
import com.dorratra.introscope.agent.grizzly.imdg.ClusterProbeAgentService;

public class GrizzlyCommandConnection extends ArfCommandConnection implements GrizzlyConnection
{
    /**
     * The pending reply for the probe: each send() or sendNow() overwrites it, and response()
     * clears it.
     */
    private String response;
    /**
     * Cached "program@host" key, used to remove this connection's route entry on close.
     */
    private String route;
    /**
     * Optional; when it is set, closing also removes this connection and its metric from that
     * service.
     */
    private ClusterProbeAgentService clusterProbeAgentService;

    public GrizzlyCommandConnection(final IAgent agent, final String connectMessage)
            throws Exception
    {
        super(agent, connectMessage);
    }

    public GrizzlyCommandConnection(final IAgent agent, final String connectMessage, final String requestHostname)
            throws Exception
    {
        super(agent, connectMessage);

        // Uses the request's host name only when the connect message gave no host.
        if(fHost == null && requestHostname != null)
        {
            fHost = requestHostname;
        }
    }

    public ClusterProbeAgentService getClusterProbeAgentService()
    {
        return clusterProbeAgentService;
    }

    public void setClusterProbeAgentService(ClusterProbeAgentService clusterProbeAgentService)
    {
        this.clusterProbeAgentService = clusterProbeAgentService;
    }

//----------------------------------------------------------------------
// Implements GrizzlyConnection
//----------------------------------------------------------------------

    @Override
    public ArfMessageStatus processGrizzlyMessage(ArfMessage arfMessage)
    {
        return processMessage(arfMessage);
    }

    @Override
    public String response()
    {
        // Returns a pending message once; for example, after send("x") the first response()
        // returns "x" and the next returns the version acknowledgement.
        if(response != null)
        {
            String finalResponse = response;
            response = null;
            return finalResponse;
        }

        // else send command ACK
        return "{\"cmd\":\"version\", \"processed\":\"true\", \"collector\":\"" + CollectorAgentInfo.INSTANCE.getVersion() + "\", \"arfp\":\"1.1.1\"}";
    }

    @Override
    public boolean isReconnect(){
        // A command connection never reports itself as a reconnect.
        return false;
    }

//----------------------------------------------------------------------
    public String onlyResponse()
    {
        // Reads the pending response without clearing it, unlike response().
        return response;
    }

//----------------------------------------------------------------------
// Overrides ArfConnection
//----------------------------------------------------------------------

    protected void pingResponse()
    {
    }

    /**
     * Returning null means there is no incoming message to read from a transport here.
     */
    protected String waitForNextMessage()
    {
        // return null, No message sent
        return null;
    }

    /**
     * Does nothing, because replies leave through send()/sendNow() and response().
     */
    protected void writeToTransport(String message)
    {
    }

//------------------------------------------------------------
    public void start()
    {
        // Already started - Empty body
    }

//------------------------------------------------------------
    protected ArfMessageStatus processMessage(ArfMessage arfMessage)
    {
        // With no listener the message is reported as MSG_FAILED.
        if (fListener != null)
        {
            return fListener.processMessage(this, arfMessage);
        }
        return ArfMessageStatus.MSG_FAILED;
    }

//------------------------------------------------------------
    public boolean pingConnection(long maxPingDelay) throws Exception
    {
        // alive only if the last ping response came within maxPingDelay
        long lastPingResponseTime = ConnectionHolder.getInstance().getProbeAliveData(fInstanceId);
        // For example, with maxPingDelay 30000 and the last ping 40000 ms ago, the check fails and
        // the connection is reported as dead.
        if(lastPingResponseTime < System.currentTimeMillis() - maxPingDelay)
        {
            return false;
        }
        return true;
    }

//------------------------------------------------------------
    public void updateInstanceId(String newInstanceId)
    {
        // The listener is told to reset while fInstanceId still holds the old id; the connection
        // is then reopened under the new id.
        resetConnection();
        bIsClosed = false;
        fInstanceId = newInstanceId;
    }

//------------------------------------------------------------
    protected void closeConnection()
    {
        // Entries are removed by instance id and by route, so getRoute() must still give the key
        // the connection was registered under.
        ConnectionHolder.getInstance().removeCommandConnection(fInstanceId);
        ConnectionHolder.getInstance().removeProbeAliveData(fInstanceId);
        ConnectionHolder.getInstance().removeRouteInstance(getRoute());

        if(getClusterProbeAgentService() != null)
        {
            // The disconnect metric is reported even when no cluster service is set.
            getClusterProbeAgentService().removeProbeAgentConnectionAndMetric(this);
        }

        // report metric (disconnection) to introscope
        ReportMetrics.getInstance().reportDisconnectMetric();
    }

//------------------------------------------------------------
    public void close()
    {
        fFeedback.info(kModule, "Closing Grizzly Command Connection: " + toString());
        // Marks the connection closed and notifies the listener before removing the registrations.
        resetConnection();
        closeConnection();
    }

//------------------------------------------------------------
    public void resetConnection()
    {
        bIsClosed = true;
        if (fListener != null)
        {
            fListener.resetConnection(this);
        }
    }

//---------------------------------------
    @Override
    public void send(String message) {
        // A null or empty message is ignored, so an earlier pending response is kept.
        if(message != null && !message.isEmpty())
        {
            response = message;
        }
    }

    @Override
    public void sendNow(String message) {
        // Behaves the same as send(): the message is only stored until response() is called.
        if(message != null && !message.isEmpty())
        {
            response = message;
        }
    }

//---------------------------------------
    public String getRoute()
    {
        // Computed once, so a later change of program or host does not change it; for example,
        // program "App" and host "::1" give "App@__1".
        if(route == null)
        {
            String program  = getProgram();
            String host = formatHostName(getHost());
            route = program + "@" + host;
        }
        return route;
    }

//---------------------------------------
    public static String formatHostName(String host)
    {
        // Colons become underscores so an IPv6 address fits in the route key; for example,
        // "fe80::1" becomes "fe80__1".
        if(host != null && host.contains(":")) // Ipv6
        {
            host = host.replace(':', '_');
        }
        if(host != null && host.contains(":")) // Ipv6
        {
            host = host.replace(':', '_');
        }
        return host;
    }

//---------------------------------------
    @Override
    public String toString()
    {
        // Shows the client or server side and the instance id.
        return "GrizzlyCommandConnection " + (isClient() ? "Client" : "Server") + ", instanceId = " + fInstanceId;
    }

}
