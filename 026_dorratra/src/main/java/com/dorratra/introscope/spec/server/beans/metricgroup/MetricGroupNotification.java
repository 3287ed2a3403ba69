/*
 * Adapts the collection-based callbacks of AQueryNotification to an IMetricGroupNotification.
 * Added and removed collections become Metric arrays, the end-of-initial-matches and exception
 * callbacks are passed through, and change notices are ignored.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

public final class MetricGroupNotification extends AQueryNotification {

    private static final long serialVersionUID = -3536446081589064044L;

    /**
     * Transient: only an instance built with the two-argument constructor has a target; one
     * restored through the no-arg constructor holds null here.
     */
    private transient IMetricGroupNotification fNotification;

    /**
     * @deprecated for deserialization
     */
    public MetricGroupNotification() {
        super();
    }


    public MetricGroupNotification(PostOffice po, IMetricGroupNotification notification) {
        super(po);
        fNotification = notification;
    }


    public void dataAdded(Collection addedData) throws ConnectionException {
        Assertion.wilyAssert(addedData != null);
        Assertion.wilyAssert(fNotification != null);
        // toArray into a Metric array requires every element to be a Metric; any other element
        // makes the call fail with ArrayStoreException.
        fNotification.metricsAdded((Metric[]) addedData.toArray(new Metric[addedData.size()]));
    }


    public void dataRemoved(Collection removedData) throws ConnectionException {
        Assertion.wilyAssert(removedData != null);
        fNotification.metricsRemoved((Metric[]) removedData.toArray(new Metric[removedData.size()]));
    }


    public final void dataChanged(Collection notification) {
    }


    public void initialMatchesFinished() throws ConnectionException {
        fNotification.initialMatchesFinished();
    }


    public void noticeException(Exception exception) throws ConnectionException {
        fNotification.noticeException(exception);
    }

}
