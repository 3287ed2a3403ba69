/*
 * A queued command that hands one batch of transaction trace data to the agent bridge when
 * handled.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Command to record transaction trace data
 */
class TransactionAgentCommand implements IAgentCommand {
    private final IAgentBridgeService fAgentBridge;
    private final TransactionComponentData[] fTransactionData;

    public TransactionAgentCommand(final IAgentBridgeService agentBridge, final TransactionComponentData[] transactions) {
        super();
        fAgentBridge = agentBridge;
        fTransactionData = transactions;
    }

    public void handleAgentCommand() throws Exception {
        // The array goes to the bridge as given, even when empty, unlike TimesliceAgentCommand,
        // which skips empty arrays.
        fAgentBridge.handleTransactions(fTransactionData);
    }
}
