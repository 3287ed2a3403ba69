/*
 * Builds or looks up the connection object for one incoming agent request by classifying its
 * parsed message through ConnectionHolder's predicates: combined command-and-data connect,
 * combined disconnect, command-only connect, data-only connect, or ordinary traffic on an existing
 * data connection. New connections are opened with the probe manager before being returned. When
 * ordinary traffic finds no data connection and the headers allow a retry, retryGrizzlyConnection
 * rebuilds the pair from an encoded retry message carried in the headers. A per-instance lock from
 * StripLockByKey keeps concurrent retries for the same instance from creating duplicate
 * connections.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.ReportMetrics;
import com.dorratra.introscope.agent.grizzly.collector.RetryMessageEncryption;
import com.dorratra.introscope.agent.grizzly.data.ConnRestApiHeadersData;
import com.dorratra.introscope.agent.grizzly.imdg.ClusterProbeAgentService;
import com.dorratra.introscope.agent.grizzly.imdg.ClusterProbeAgentServiceInstance;
import com.dorratra.introscope.agent.grizzly.parser.ArfMessageParser;

import java.util.concurrent.locks.Lock;

public class GrizzlyConnectionFactory {

    private GrizzlyConnectionFactory() {

    }

    /**
     * The checks run in a fixed order and the first match wins, so a message that satisfies more
     * than one predicate is treated as the combined kind. The result can be null in the last
     * branch when no data connection exists and no retry produced one.
     */
    public static GrizzlyConnection getConnection(ArfMessage arfMessage, String message,
            ConnRestApiHeadersData apiHeadersData) {
        GrizzlyConnection grizzlyConnection = null;
        ConnectionHolder connectionHolder = ConnectionHolder.getInstance();

        if (connectionHolder.isCommandDataConnection(arfMessage)) {
            grizzlyConnection = getGrizzlyCommandDataConnection(message, apiHeadersData, connectionHolder);
        } else if (connectionHolder.isCommandDataDisconnection(arfMessage)) {
            grizzlyConnection = getGrizzlyCommandDataDisconnection(apiHeadersData, connectionHolder);
        } else if (connectionHolder.isCommandConnection(arfMessage)) {
            GrizzlyCommandConnection commandConnection = connectionHolder
                    .getCommandConnection(apiHeadersData, message);
            connectionHolder.getProbeManager().openConnection(commandConnection);
            connectionHolder.logInfo("GrizzlyCommandConnection - init - processGrizzlyMessage " + commandConnection);
            grizzlyConnection = commandConnection;
        } else if (connectionHolder.isDataConnection(arfMessage)) {
            GrizzlyDataConnection dataConnection = connectionHolder.getDataConnection(apiHeadersData, message);
            connectionHolder.getProbeManager().openConnection(dataConnection);
            connectionHolder.logInfo("GrizzlyDataConnection - init - processGrizzlyMessage " + dataConnection);
            grizzlyConnection = dataConnection;
        } else {
            GrizzlyDataConnection dataConnection = connectionHolder.getDataConnection(apiHeadersData);
            // After a retry the holder is asked again, because the retry registers new connections
            // there rather than returning the data connection. The reconnect response is stored on
            // it so that its next response() call returns that text once.
            if (dataConnection == null && apiHeadersData.canRetryConnection()) {
                String reconnectResponse = retryGrizzlyConnection(apiHeadersData, connectionHolder);
                dataConnection = connectionHolder.getDataConnection(apiHeadersData);
                if (dataConnection != null) dataConnection.setReconnectResponse(reconnectResponse);
            }
            grizzlyConnection = dataConnection;
        }
        return grizzlyConnection;
    }

    /**
     * Returns the response text of the restored or already existing command connection, or null
     * when the retry message cannot be parsed or yields no messages.
     */
    public static String retryGrizzlyConnection(ConnRestApiHeadersData apiHeadersData,
            ConnectionHolder connectionHolder) {
        long startTime = System.currentTimeMillis();
        String instanceId = apiHeadersData.getInstaId();
        // The decoded text is used twice: it is parsed here, and it is passed as the connect
        // message for the combined connection below.
        String message = RetryMessageEncryption.decode(apiHeadersData.getRetryMessage());
        ArfMessage[] arfMessages = null;
        try {
            arfMessages = ArfMessageParser.getInstance().parseMessage(message);
        } catch (Exception ex) {
            return null;
        }
        if (arfMessages == null || arfMessages.length == 0) return null;
        // The lock is taken only after parsing succeeds, so the early null returns never hold or
        // release it. All retries for one instance id are serialized from this point to the
        // finally block.
        Lock lock = StripLockByKey.getInstance().lock(instanceId);

        try {
            GrizzlyCommandConnection commandConnection = connectionHolder.getCommandConnection(instanceId);
            // Another thread holding the same lock may already have reconnected this instance, so
            // its existing command connection is reused instead of building a second pair.
            if (commandConnection != null) {
                ConnectionHolder.getInstance().logInfo(
                        "##### retryGrizzlyConnection : But Connection is already created for instance " + instanceId);
                return commandConnection.response();
            } else {
                GrizzlyConnection grizzlyConnection = getGrizzlyCommandDataConnection(message, apiHeadersData,
                        connectionHolder);
                // Only the first parsed message is replayed on the new connection, and the connect
                // metric is reported as successful only on this path.
                grizzlyConnection.processGrizzlyMessage(arfMessages[0]);
                ConnectionHolder.getInstance()
                        .logInfo("##### retryGrizzlyConnection : Reconnected successfully for instance " + instanceId);
                ReportMetrics.getInstance().reportConnectMetric(System.currentTimeMillis() - startTime, true);
                return grizzlyConnection.response();
            }
        } finally {
            // Unlock errors are logged rather than rethrown so they do not replace the method's
            // return value or an exception from the try block.
            try {
                StripLockByKey.getInstance().unlock(instanceId, lock);
            } catch (Exception ex) {
                ConnectionHolder.getInstance()
                        .logInfo("retryGrizzlyConnection : Error while unlocking : " + ex.getMessage());
            }
            long timeTaken = System.currentTimeMillis() - startTime;
            ConnectionHolder.getInstance().logInfo(ConnectionHolder.HTTP_LB,
                    "retryGrizzlyConnection : Time Taken = " + timeTaken);
        }
    }

    private static GrizzlyConnection getGrizzlyCommandDataConnection(String message,
            ConnRestApiHeadersData apiHeadersData, ConnectionHolder connectionHolder) {
        // The combined message is split into a command part and a data part, and each part creates
        // its own connection through the holder.
        String cmdConnMsg = connectionHolder.getCommandConnMessage(message);
        String dataConnMsg = connectionHolder.getDataConnMessage(message);

        GrizzlyCommandConnection commandConnection = connectionHolder.getCommandConnection(apiHeadersData, cmdConnMsg);
        ClusterProbeAgentService clusterProbeAgentService = ClusterProbeAgentServiceInstance.getInstance()
                .getClusterProbeAgentService();
        // Only a retryable request asks the cluster service to end the probe agent's connection
        // elsewhere, and this happens before the local command connection is opened.
        if (apiHeadersData.canRetryConnection() && clusterProbeAgentService != null) {
            clusterProbeAgentService.terminateProbeAgentConnectionRemotely(commandConnection);
        }
        connectionHolder.getProbeManager().openConnection(commandConnection);
        connectionHolder.logInfo("GrizzlyCommandConnection - init - combined - processGrizzlyMessage " + commandConnection);

        if (clusterProbeAgentService != null) {
            commandConnection.setClusterProbeAgentService(clusterProbeAgentService);
            clusterProbeAgentService.reportNewProbeAgentConnectionAndMetric(commandConnection);
        }

        // The data connection is created after the command connection so it can be linked to it.
        // That link is what lets "require" replies and sequence ids use the command side.
        GrizzlyDataConnection dataConnection = connectionHolder.getDataConnection(apiHeadersData, dataConnMsg);
        connectionHolder.getProbeManager().openConnection(dataConnection);
        dataConnection.setCommandConnection(commandConnection);
        connectionHolder.logInfo("GrizzlyDataConnection - init - combined - processGrizzlyMessage " + dataConnection);

        return new GrizzlyCommandDataConnection(commandConnection, dataConnection);
    }

    /**
     * Either connection may be null if the holder has nothing registered for the instance id; both
     * are passed to the disconnection wrapper as found.
     */
    private static GrizzlyConnection getGrizzlyCommandDataDisconnection(ConnRestApiHeadersData apiHeadersData,
            ConnectionHolder connectionHolder) {
        String instanceId = apiHeadersData.getInstaId();
        GrizzlyCommandConnection commandConnection = connectionHolder.getCommandConnection(instanceId);
        GrizzlyDataConnection dataConnection = connectionHolder.getDataConnection(instanceId);
        return new GrizzlyCommandDataDisconnection(commandConnection, dataConnection);
    }

}
