package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.ThresholdValue;

/**
 * Provides an interface for tracking live data subscriptions and executing historical
 * queries for a data viewer.
 */
public interface IDataProviderTracker
{
  // IDataProviderTracker methods --------------------------------------------------------------
  /**
   * starts tracking the given subscription set monitor.
   *
   * @param ssm the subscription set monitor to track
   */
  public abstract void IDataProviderTracker_startTracking(ISubscriptionSetMonitor ssm);

  /**
   * stops tracking any subscription set that is being tracked by this instance of a
   * data provider tracker.
   */
  public abstract void IDataProviderTracker_stopTracking();

  /**
   * adds a listener to this tracker.
   *
   * @param listener the listener to add
   */
  public void IDataProviderTracker_addListener(IDataProviderTrackerListener listener);

  /**
   * removes a listener from this tracker.
   *
   * @param listener the listener to remove
   */
  public void IDataProviderTracker_removeListener(IDataProviderTrackerListener listener);

  /**
   * executes a historical query for the given range
   * @param range - the range to query
   * @param notification the notification for the query results
   * @return the result set of the query
   * @throws IllegalSessionException
   * @throws ConnectionException
   * @throws MetricQueryException
   * @throws ServiceException
   */
  public AsyncMetricDataResultSet executeHistoricalQuery(HistoricalQueryRange range, AMetricDataNotification notification) throws IllegalSessionException, ConnectionException, MetricQueryException, ServiceException;

  /**
   * returns the frequency with which the tracker will perform historical query executions.
   *
   * @return the frequency with which the tracker will perform historical query executions.
   */
  public abstract Frequency IDataProviderTracker_getHistoricalFrequency();

  /**
	 * @return whether historical queries are forcibly disabled
	 */
  public abstract boolean IDataProviderTracker_getHistoricalQueryForceDisable();

  /**
   * returns the threshold value of this tracker
   * @return the threshold value
   */
  public ThresholdValue IDataProviderTracker_getThresholdValue();

  /**
   * sets the single timeslice dataviewer flag
   * @param singleTimesliceDataViewer
   */
  public void setSingleTimesliceDataViewer(boolean singleTimesliceDataViewer);

  /**
   * notices a change of the frequency
   * @param frequency - the new frequency
   */
  public void noticeFrequencyChanged(Frequency frequency);

}
