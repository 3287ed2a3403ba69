package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The trace of an asynchronous component waiting for its sampling decision; sent to the server at
 * most once.
 */
public class AsyncComponentTrace {

	private final TransactionComponentData fTrace;

	private final AtomicBoolean fSentToEM = new AtomicBoolean(false);

	public AsyncComponentTrace(TransactionComponentData trace) {
		fTrace = trace;
	}

	public TransactionComponentData getTrace() {
		return fTrace;
	}

	public boolean isAlreadySentToEM() {
		return fSentToEM.get();
	}

	public void setSentToEM() {
		fSentToEM.set(true);
	}
}
