package com.dorratra.introscope.ui;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesSubscriptionDataModelAdapter;

/**
 * This interface specifies the methods needed to facilitate catch-up time-series retrieval.
 */
public interface IGraphTimeSeriesDataManager
{
	/**
	 * Reports whether a producer exists to receive time series filters. The subscribe, unsubscribe
	 * and change-filter methods below send nothing when none exists, so callers can check this
	 * first. Time ranges are given in milliseconds as a from and to pair.
	 */
	public boolean areProducersAvailable();
	
	/**
	 * Sends an expired time series filter to the producer, if any agents are connected.
	 *
	 * @param subscriptionAdapter
	 */
	public void unsubscribeToData(GraphTimeSeriesSubscriptionDataModelAdapter subscriptionAdapter);
	
	/** 
	 * Sends a new time series filter to the producer, if it exists, regardless of time range presence.
	 * @param subscriptionAdapter
	 */
	public void subscribeToData(GraphTimeSeriesSubscriptionDataModelAdapter subscriptionAdapter);
	
	/** 
	 * Sends a new time series filter for the given time range to the producer, if it exists.
	 * @param subscriptionAdapter
	 * @param fromTimeMillis
	 * @param toTimeMillis
	 */
	public void subscribeToData(GraphTimeSeriesSubscriptionDataModelAdapter subscriptionAdapter, long fromTimeMillis, long toTimeMillis);
	
	/**
	 * Changes the time series filter used for the given subscription.
	 *
	 * @param subscriptionAdapter
	 * @param filterContainer
	 */
	public void changeFilter(GraphTimeSeriesSubscriptionDataModelAdapter subscriptionAdapter, GraphTimeSeriesFilterContainer filterContainer);
	
	/**
	 * Changes the time series filter used for the given subscription and time range.
	 *
	 * @param subscriptionAdapter
	 * @param filterContainer
	 * @param fromTimeMillis
	 * @param toTimeMillis
	 */
	public void changeFilter(GraphTimeSeriesSubscriptionDataModelAdapter subscriptionAdapter, GraphTimeSeriesFilterContainer filterContainer,  long fromTimeMillis, long toTimeMillis);

	/**
	 * Retrieves data based on the provided time range and fires appropriate events using the passed adapter.
	 *
	 * @param subscriptionAdapter
	 * @param fromTimeMillis
	 * @param toTimeMillis
	 */
	public void getHistoricalData(GraphTimeSeriesSubscriptionDataModelAdapter subscriptionAdapter, long fromTimeMillis, long toTimeMillis);
}
