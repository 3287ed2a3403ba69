package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * This is the basic interface to  consumers of data obtained from a subscription. It provides event
 * notification and effectively decouples the "data" from the "querying of the data". Consumers typically (but not
 * always) will also implement ISubscriptionSetDataModelListener in order to be notified of changes to the model.
 */
public interface ISubscriptionSetDataModel
{
	/**
	 * Add a listener for changes to the model.
	 *
	 * @param listener listener to be added.
	 */
	void ISubscriptionSetDataModel_addListener(ISubscriptionSetDataModelListener listener);

	/**
	 * Remove a listener from this model.
	 * @param listener value listener to remove.
	 */
	void ISubscriptionSetDataModel_removeListener(ISubscriptionSetDataModelListener listener);

	/**
	 * Returns the number of subscriptions contained in this model.
	 * @return number of subscriptions contained in this model.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	int ISubscriptionSetDataModel_getSubscriptionCount() throws InvalidEventMarkerException;


	/**
	 * The value range of a value relative to an aggregation range of 0-100.
	 * returns values in the range 0->100
	 * @param value value to range check
	 * @return range for a value
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	Range ISubscriptionSetDataModel_getValueRange(double value)  throws InvalidEventMarkerException;

	/**
	 * The minimum range of a value relative to an aggregation range of 0-100.
	 * returns values in the range 0->100
	 * @param value value to range check
	 * @return range for a value
	 */
	Range ISubscriptionSetDataModel_getMinRange(double value) throws InvalidEventMarkerException;

	/**
	 * The maximum range of a value relative to an aggregation range of 0-100.
	 * returns values in the range 0->100
	 * @param value value to range check
	 * @return range for a value
	 */
	Range ISubscriptionSetDataModel_getMaxRange(double value) throws InvalidEventMarkerException;

	/**
	 * @param subscriptionIndex index of subscription to check
	 * @return metric for a given subscription index
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position     
	 */
	Metric ISubscriptionSetDataModel_getMetricForSubscription(final int subscriptionIndex) throws InvalidEventMarkerException;
	
	/**
	 * Returns the frequency of the subscription values.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return frequency of the subscription values.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(final int subscriptionIndex) throws InvalidEventMarkerException;
	
	/**
	 * Returns true if the specified subscription has any data.
	 * @param subscriptionIndex index of subscription to check
	 * @return true if the specified subscription has any data.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position		 
	 */
	boolean ISubscriptionSetDataModel_hasData(final int subscriptionIndex) throws InvalidEventMarkerException;
	
	/**
	 * Returns the number of values in the specified subscription's aggregate dataset.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return number of values in the specified subscription's aggregate dataset.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	int ISubscriptionSetDataModel_getValueCount(final int subscriptionIndex) throws InvalidEventMarkerException;


	/**
	 * Returns the number of hole quantums in the specified subscription's aggregate dataset.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return number of hole quantums in the specified subscription's aggregate dataset.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	int ISubscriptionSetDataModel_getHoleValueCount(final int subscriptionIndex) throws InvalidEventMarkerException;


	/**
	 * Returns the value range for the specified subscription's dataset.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @param noValue value to use if no metric value is avaliable
	 * @return value range for the specified subscription's dataset.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	Range ISubscriptionSetDataModel_getValueRange(final int subscriptionIndex, final double noValue) throws InvalidEventMarkerException;


	/**
	 * Returns the earliest timestamp for any quantum in the aggregate data set for the specified subscription.
	 * This value is based on quantum ticks.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return earliest timestamp for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(final int subscriptionIndex) throws InvalidEventMarkerException;

	/**
	 * Returns the earliest timestamp in seconds for this set.
	 *
	 * @return earliest timestamp in seconds.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() throws InvalidEventMarkerException;	

	/**
	 * Returns the latest timestamp for any quantum in the aggregate data set for the specified subscription.
	 * This value is based on quantum ticks.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return latest timestamp for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	long ISubscriptionSetDataModel_getLatestQuantumForSubscription(final int subscriptionIndex) throws InvalidEventMarkerException;

	/**
	 * Returns the all timestamps in seconds for any quantum in the aggregate data set for the specified subscription.
	 * This value is based on quantum ticks.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return all timestamps for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(final int subscriptionIndex) throws InvalidEventMarkerException;

	/**
	 * Returns all values for any quantum in the aggregate data set for the specified subscription.
	 *
	 * @param subscriptionIndex index of subscription to check
   * @param noValue place holder to use for "no value available".  This value is useful because
   * aggregate data sets have holes in them.
	 * @return all values for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(final int subscriptionIndex, final double noValue) throws InvalidEventMarkerException;

	/**
   * Returns all minimums for any quantum in the aggregate data set for the specified subscription.
	 * @param subscriptionIndex index of subscription to check
   * @param noValue place holder to use for "no value available".  This value is useful because
   * aggregate data sets have holes in them.
	 * @return all minimums for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
  double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(final int subscriptionIndex, final double noValue) throws InvalidEventMarkerException;

	/**
   * Returns all maximums for any quantum in the aggregate data set for the specified subscription.
	 * @param subscriptionIndex index of subscription to check
   * @param noValue place holder to use for "no value available".  This value is useful because
   * aggregate data sets have holes in them.
	 * @return all maximums for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
  double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(final int subscriptionIndex, final double noValue) throws InvalidEventMarkerException;

	/**
	 * Returns all metric values for any quantum in the aggregate data set for the specified subscription.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @return all metric values for any quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(final int subscriptionIndex) throws InvalidEventMarkerException;

	/**
	 * Returns the value for given quantum in the aggregate data set for the specified subscription.
	 *
	 * @param subscriptionIndex index of subscription to check
	 * @param quantum quantum
	 * @return value for given quantum in the aggregate data set for the specified subscription.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(final int subscriptionIndex, final long quantum) throws InvalidEventMarkerException;

	/**
	 * Returns the latest quantum for any subscription in this set.
	 *
	 * @return latest quantum for any subscription in this set.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	long ISubscriptionSetDataModel_getLatestQuantum() throws InvalidEventMarkerException;
	 
	/**
	 * Returns the latest timestamp for any subscription in this set.
	 *
	 * @return latest timestamp for any subscription in this set in seconds.
	 * @throws InvalidEventMarkerException if the model being checked is an adapter that has an unknown
	 * 					event queue position
	 */
	long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException;
}
