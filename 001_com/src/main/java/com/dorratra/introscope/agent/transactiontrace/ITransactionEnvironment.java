package com.dorratra.introscope.agent.transactiontrace;

/**
 * The environment the transactions of the agent run in (the component tracer), handed to the
 * transaction trace filters and blame stacks.
 */
public interface ITransactionEnvironment {
}
