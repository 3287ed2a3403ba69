/*
 * Adapts an ARF data connection to a request/response style, where nothing is read from or written
 * to a transport. Incoming messages are handed to the inherited listener, and the text to send
 * back is kept in fields until response() collects it. A linked command connection supplies
 * replies to "require" messages and the host part of sequence ids. Closing removes the connection
 * from ConnectionHolder and its pending task from TransactionMessageTaskExecutor, both keyed by
 * the inherited instance id.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfDataConnection;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageStatus;
import com.dorratra.introscope.agent.arf.IArfMessageListener;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.processor.TransactionMessageTaskExecutor;

public class GrizzlyDataConnection extends ArfDataConnection implements GrizzlyConnection {

    private String response;
    private String reconnectResponse;

    private GrizzlyCommandConnection commandConnection;
    private String hostPid;

    public GrizzlyDataConnection(IAgent agent, String connectMessage) throws Exception {
        super(agent, connectMessage);
    }

    @Override
    public ArfMessageStatus processGrizzlyMessage(ArfMessage arfMessage) {
        // If no listener is set the status is MSG_FAILED, but a "require" reply is still copied
        // from the command connection.
        ArfMessageStatus messageStatus = processMessage(arfMessage);
        if (commandConnection != null && "require".equals(arfMessage.getOp())) {
            response = commandConnection.onlyResponse();
        }
        return messageStatus;
    }

    protected ArfMessageStatus processMessage(ArfMessage arfMessage) {
        return this.fListener != null ? this.fListener.processMessage(this, arfMessage) : ArfMessageStatus.MSG_FAILED;
    }

    @Override
    public String response() {
        String finalResponse;
        if (response != null) {
            finalResponse = response;
        } else if (reconnectResponse != null) {
            finalResponse = reconnectResponse;
            reconnectResponse = null;
        } else {
            return "{\"cmd\":\"data\", \"processed\":\"true\"}";
        }
        response = null;
        return finalResponse;
    }

    public String onlyResponse() {
        return response;
    }

    public boolean isListenerAvailable() {
        return fListener != null;
    }

    public void setReconnectResponse(String reconnectResponse) {
        this.reconnectResponse = reconnectResponse;
    }

    @Override
    public boolean isReconnect() {
        return reconnectResponse != null;
    }

    protected String waitForNextMessage() {
        return null;
    }

    protected void writeToTransport(String message) {}

    public void start() {}

    protected void closeConnection() {
        ConnectionHolder.getInstance().removeDataConnection(fInstanceId);
        TransactionMessageTaskExecutor.getInstance().removeTask(fInstanceId);
    }

    /**
     * The listener state is reset and the connection is then reopened under the new id, so the
     * connection object survives an instance id change.
     */
    public void updateInstanceId(String newInstanceId) {
        resetConnection();
        bIsClosed = false;
        fInstanceId = newInstanceId;
    }

    public void close() {
        fFeedback.info(kModule, "Closing Grizzly Data Connection: " + toString());
        resetConnection();
        closeConnection();
    }

    public void resetConnection() {
        bIsClosed = true;
        if (fListener != null) fListener.resetConnection(this);
    }

    /**
     * Null or empty messages are ignored, and a newer message overwrites an uncollected one.
     */
    public void sendNow(String message) {
        if (message != null && !message.isEmpty()) {
            response = message;
        }
    }

    public void setCommandConnection(GrizzlyCommandConnection commandConnection) {
        this.commandConnection = commandConnection;
    }

    public String getSequenceId(ArfMessage arfMessage) {
        // The host and pid part is computed once and cached, so a command connection linked after
        // the first call does not change it. Without a command connection the host is empty, which
        // gives "@:pid".
        if (hostPid == null) {
            String pid = getPid();
            String host = commandConnection != null ? commandConnection.getHost() : "";
            hostPid = "@" + host + ":" + pid;
        }

        String msgTid = null;
        if (arfMessage.isTidSet()) {
            msgTid = arfMessage.getTid();
        } else {
            msgTid = getTid();
        }
        // "fnR" messages use the cseq value and all others use seq. For example, tid "T1", host
        // "h", pid "42" and seq 7 give "T1@h:42;7".
        long seq;
        if ("fnR".equals(arfMessage.getOp())) {
            seq = arfMessage.getCseq();
        } else {
            seq = arfMessage.getSeq();
        }
        return msgTid + hostPid + ";" + seq;
    }

    public boolean isSequenceIdExists(String sequenceId) {
        if (fListener == null) return false;
        return this.fListener.isSequenceExists(sequenceId);
    }

    public IArfMessageListener getListener() {
        return fListener;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GrizzlyDataConnection ")
          .append(isClient() ? "Client" : "Server")
          .append(", instanceId = ")
          .append(fInstanceId);
        return sb.toString();
    }
}
