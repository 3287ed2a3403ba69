/*
 * Wraps another IMetricGroupNotification and forwards every callback unchanged. It adds a Latch
 * that opens once initialMatchesFinished has been forwarded, so a caller can wait on getLatch
 * until the initial matches are in.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public class LatchingMetricGroupNotification implements IMetricGroupNotification {

    private final IMetricGroupNotification fNotification;
    private final Latch fLatch;

    public LatchingMetricGroupNotification(IMetricGroupNotification notification) {
        fNotification = notification;
        fLatch = new Latch();
    }


    public Latch getLatch() {
        return fLatch;
    }

    public void initialMatchesFinished() throws ConnectionException {
        fNotification.initialMatchesFinished();
        // Release comes after forwarding, so waiters resume only once the wrapped notification has
        // handled the call; if that call throws ConnectionException the latch is not released.
        fLatch.release();
    }

    public void metricsAdded(Metric[] attribute) throws ConnectionException {
        fNotification.metricsAdded(attribute);
    }

    public void metricsRemoved(Metric[] attribute) throws ConnectionException {
        fNotification.metricsRemoved(attribute);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupNotification#noticeException(java.lang.Exception)
     */
    public void noticeException(Exception e) throws ConnectionException {
        fNotification.noticeException(e);
    }
}
