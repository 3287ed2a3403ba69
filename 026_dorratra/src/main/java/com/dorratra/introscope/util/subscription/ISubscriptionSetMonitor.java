package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.event.EventPump;

/**
 * Combines ownership of a subscription set with the pipeline that turns its data into a model.
 * Metrics are added, removed or reset here, and filters are inserted into the pipeline. Consumers
 * read the end of the pipeline through the adapter from
 * ISubscriptionSetMonitor_getDataModelAdapter. The event pump drives data through the adapters.
 * ISubscriptionSetMonitor_getQuantumSizeInSeconds gives the length of one quantum.
 * ISubscriptionSetMonitor_getAgingWindowInMilliseconds bounds how much history the journals keep.
 * A listener that falls further behind than that window is told the model is behind. isTornDown
 * reports whether ISubscriptionSetMonitor_teardown has run, and reinitialize applies to this
 * monitor.
 */
public interface ISubscriptionSetMonitor
{

	/**
	 * Return the data model adapter belonging to this subscription monitor.
	 * @return data model adapter.
	 */
	ISubscriptionSetDataModelAdapter ISubscriptionSetMonitor_getDataModelAdapter();

	/**
	 * Returns the size of the subscription set.
	 * @return size of subscription set.
	 */
	int ISubscriptionSetMonitor_getSize();

	/**
	 * Set the default frequency for subscriptions being added to the subscription set.
	 * @param frequency default frequency.
	 */
	void ISubscriptionSetMonitor_setDefaultFrequency(Frequency frequency);

	/**
	 * Reset the subscriptions contained in the subscription set monitor.
	 * @param metrics monitored metrics.
	 */
	void ISubscriptionSetMonitor_reset(final Metric[] metrics);

	/**
	 * Add a metric to the subscription set monitor.
	 * @param metric metric to add.
	 */
	void ISubscriptionSetMonitor_add(final Metric metric);

	/**
	 * Add all metrics to the subscription set monitor.
	 * @param metrics metrics to add.
	 */
	void ISubscriptionSetMonitor_addAll(final Metric[] metrics);

	/**
	 * Remove a subscription based on the metric from the subscription production pipeline.
	 * @param metric metric to remove.
	 */
	void ISubscriptionSetMonitor_remove(final Metric metric);

	/**
	 * Remove all metrics from the subscription set monitor.
	 * @param metrics metrics to remove.
	 */
	void ISubscriptionSetMonitor_removeAll(final Metric[] metrics);


	/**
	 * Adds a subscription set filter to the pipeline.
	 * @param filter subscription set filter to add into the pipeline.	 
	 */
	void ISubscriptionSetMonitor_addFilter(ISubscriptionSetFilter filter);

	/**
	 * Removes a subscription set filter from the pipeline.
	 * @param filter subscription set filter to remove from the pipeline.
	 */
	void ISubscriptionSetMonitor_removeFilter(final ISubscriptionSetFilter filter);


	/**
	 * Adds a journaled subscription set filter to the pipeline.
	 * @param filter journaled subscription set filter to add into the pipeline.
	 */
	void ISubscriptionSetMonitor_addFilter(IJournaledSubscriptionSetFilter filter);

	/**
	 * Removes a journaled subscription set filter from the pipeline.
	 * @param filter journaled subscription set filter to remove from the pipeline.
	 */
	void ISubscriptionSetMonitor_removeFilter(final IJournaledSubscriptionSetFilter filter);

	/**
	 * Tear down this subscription set monitor.
	 */
	void ISubscriptionSetMonitor_teardown();

	/**
	 * Return the metrics of all subscriptions being monitored.
	 * @return monitored metrics.
	 */
	Metric[] ISubscriptionSetMonitor_getMonitoredMetrics();
	
	/**
	 * Return the event pump driving the data to the subscription monitor's pipeline adapters.
	 * @return event pump driving data to the monitor's pipeline adapters.
	 */
	EventPump ISubscriptionSetMonitor_getEventPump();
	
	/**
	 * The number of seconds encapsulated in any given event quantum. 
	 * @return number of seconds encapsulated in any given event quantum.
	 */
	int ISubscriptionSetMonitor_getQuantumSizeInSeconds();
	
	/**
	 * The amount of time in milliseconds, represented by the size of the underlying journals 
	 * used to track the history of any changes to the data. 
	 * @return amount of time in milliseconds, represented by the size of the aging window.
	 */
	long ISubscriptionSetMonitor_getAgingWindowInMilliseconds();


  	/**
   * Adds a data model modification listener.
   *
   * @param listener new event listener.
   */
	void ISubscriptionSetMonitor_addDataModelModificationListener( IJournaledSubscriptionSetDataModelModificationEventListener listener );

	/**
   * Removes a data model modification listener.
   *
   * @param listener event listener to remove.
   */
	void ISubscriptionSetMonitor_removeDataModelModificationListener( IJournaledSubscriptionSetDataModelModificationEventListener listener );

	/**
	 * @return metric data notification associated with the subscription set monitor.
	 */
	AMetricDataNotification getMetricDataNotification();

	/**
	  * return if it's tornDown of this object or not.
	  * @return if it's tornDown or not.
	  */
	boolean isTornDown();

	/**
	  * Reinitialize this setMonitor.
	  */
	void reinitialize();

	/**
	 * Add a clamp listener to this monitor.
	 */
	void addClampListener( IClampListener listener );

	/**
	 * Remove the clamp listener from this monitor.
	 */
	void removeClampListener( IClampListener listener );

	/**
	 * @return the closeable tracker
	 */
	CloseableTracker getCloseableTracker();

}
