package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.isengard.util.thread.AThreadedExecutable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.CountDownLatch;

/**
 * Each transport needs a subclass of ARouteConnector, constructed with the transport it works for.
 * Router classes need to call ARouteConnector.blockUntilRouteEstablished() after
 * calling start().  This allows the ARouteConnector subclass to get a chance to
 * complete its initial protocol negotiation with the remote host.
 * Subclasses call notifyThreadBlockedOnRouteEstablishment() once the route has been
 * set up or has failed.
 */
abstract class ARouteConnector extends AThreadedExecutable {
    private ABaseTransport fTransport;
    private IModuleFeedbackChannel fFeedback;
    private CountDownLatch fLetRouteEstablish;
    private volatile boolean fErrorOccurredOnEstablish;

    /**
     * Subclasses must provide a constructor that calls super(transport)
     */
    public ARouteConnector(ABaseTransport transport) {
        CheckParameter.notNull("Transport", transport);
        fTransport = transport;
        fFeedback = transport.getFeedbackChannel();
        fLetRouteEstablish = new CountDownLatch(1);
    }

    /**
     * This should be called by the router after the thread has been started.  It does not return
     * until the route has been established, unless called on the execution thread itself.
     *
     * Returns true if an error occurred connecting to the remote host, false otherwise.
     */
    public final boolean blockUntilRouteEstablished() {
        if (!isInvokingThreadSameAsExecutionThread()) {
            try {
                fLetRouteEstablish.await();
            } catch (InterruptedException e) {
            }
        }

        return fErrorOccurredOnEstablish;
    }

    /**
     * Subclasses call this after the route has been established and we know whether or not an error has occurred.
     */
    protected final void notifyThreadBlockedOnRouteEstablishment(boolean errorOccurred) {
        synchronized (this) {
            fErrorOccurredOnEstablish = errorOccurred;
        }

        fLetRouteEstablish.countDown();
    }

    protected final ABaseTransport getTransport() {
        return fTransport;
    }

    protected final IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }
}
