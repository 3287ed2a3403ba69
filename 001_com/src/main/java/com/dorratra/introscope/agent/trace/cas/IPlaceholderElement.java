package com.dorratra.introscope.agent.trace.cas;

/**
 * A transaction element that holds a place in the structure, such as a cross-process
 * correlation, rather than a traced component; it is ended through the provider that made it.
 */
public interface IPlaceholderElement {

	ITransactionElementProvider getProvider();
}
