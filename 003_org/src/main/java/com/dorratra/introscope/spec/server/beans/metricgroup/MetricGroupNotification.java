/*
 * Adapts the callbacks of an ongoing query to an IMetricGroupNotification listener. Added and
 * removed collections are converted to Metric arrays and forwarded. Changes are dropped.
 * Completion of the initial matches and exceptions are passed through unchanged. The listener
 * reference is transient, so it is never written when this object is serialized.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

public final class MetricGroupNotification extends AQueryNotification
{
	private static final long serialVersionUID = -3536446081589064044L;

	/**
	 * Marked transient so the listener is not serialized; an instance built by the no-arg
	 * constructor holds null here.
	 */
	private transient IMetricGroupNotification fNotification;
	
	/**
	 * @deprecated reserved for serialization, should never be used in application code
	 */
	@Deprecated
	public MetricGroupNotification()
	{
		super();
	}
	
	
	/**
	 * The post office goes to the superclass; this class only keeps the listener to forward to.
	 */
	public MetricGroupNotification(PostOffice po, IMetricGroupNotification notification)
	{
		super(po);
		fNotification = notification;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataAdded(java.util.Collection)
	 */
	public void dataAdded(Collection metrics) throws ConnectionException
	{
		// Both the collection and the listener are asserted before the conversion, because either
		// being null would fail inside the forward.
		Assertion.wilyAssert(metrics != null);
		Assertion.wilyAssert(fNotification != null);
		
		// The collection's elements must be Metric instances; copying anything else into the
		// Metric array fails with ArrayStoreException.
		fNotification.metricsAdded((Metric[]) metrics.toArray(new Metric[metrics.size()]));
	}

	/* (non-Javadoc)
	 * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataRemoved(java.util.Collection)
	 */
	public void dataRemoved(Collection metrics) throws ConnectionException
	{
		Assertion.wilyAssert(metrics != null);
		// Converts removals the same way as additions and hands the listener a Metric array rather
		// than the raw collection.
		fNotification.metricsRemoved((Metric[]) metrics.toArray(new Metric[metrics.size()]));
	}

	/* 
	 * data changes are not forwarded to the notification
	 * 
	 * (non-Javadoc)
	 * @see com.dorratra.isengard.ongoingquery.AQueryNotification#dataChanged(java.util.Collection)
	 */
	public final void dataChanged(@SuppressWarnings("unused") Collection ignore)
	{
		//do nothing
	}

	
	/* (non-Javadoc)
	 * @see com.dorratra.isengard.ongoingquery.AQueryNotification#initialMatchesFinished()
	 */
	public void initialMatchesFinished() throws ConnectionException 
	{
		// Passed straight through, so the listener learns when the query's first batch of matches
		// has been delivered.
		fNotification.initialMatchesFinished();
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.isengard.ongoingquery.AQueryNotification#noticeException(java.lang.Exception)
	 */
	public void noticeException(Exception e) throws ConnectionException {
		// The exception is handed on unchanged; anything the listener throws, including
		// ConnectionException, propagates to the caller.
		fNotification.noticeException(e);
	}

}
