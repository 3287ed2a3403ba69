package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Moves messages one way over a transport: incoming from its stream to the hub, or outgoing from
 * its transmit channel to the stream. The connector thread calls deliverNextMessage for as long
 * as shouldContinueDelivery holds.
 */
public abstract class AMessageDeliveryTask {
	private final ABaseTransport fTransport;
	private final IModuleFeedbackChannel fFeedback;
	private volatile boolean fContinueDelivery;

	/**
	 * Whether trace logging was on for the task's module when it was created.
	 */
	protected final boolean fIsTraceEnabled;

	protected AMessageDeliveryTask(ABaseTransport transport, Module module) {
		fTransport = transport;
		fFeedback = transport.getFeedbackChannel();
		fIsTraceEnabled = fFeedback.isTraceEnabled(module);
	}

	/**
	 * Delivers the next message, or the next batch of messages.
	 * 
	 * @param waitForData whether to wait for a message when none is ready
	 * @return the number of messages delivered
	 */
	public abstract int deliverNextMessage(boolean waitForData);

	public boolean shouldContinueDelivery() {
		return fContinueDelivery;
	}

	protected void setContinueDelivery() {
		fContinueDelivery = true;
	}

	protected void setStopDelivery() {
		fContinueDelivery = false;
	}

	protected ABaseTransport getTransport() {
		return fTransport;
	}

	protected boolean isTransportClosed() {
		return fTransport.isClosed();
	}

	protected IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}
}
