/*
 * Wraps another IDataViewerServices and answers each of its eight shown methods by calling the
 * same method on the wrapped instance and returning its result unchanged. Because the class is
 * public and not final, a subclass can override single methods to change one service while the
 * rest still reach the wrapped object. No state is kept beyond the wrapped reference, so behaviour
 * follows whatever the wrapped instance does at call time.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.ui.IControlledMetricViewerServices;
import com.dorratra.introscope.ui.IGraphTimeSeriesDataManager;
import com.dorratra.introscope.ui.IMetricDecorationServices;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.util.IHistoricalDataServices;
import com.dorratra.introscope.util.ILiveDataServices;
import com.dorratra.ui.IGenericServices;

public class DelegatingDataViewerServices implements IDataViewerServices {
	
	/**
	 * The target of every call; it is stored without a null check, so a null argument only fails
	 * when a method is first invoked.
	 */
	private final IDataViewerServices fDataViewerServices;
	
	public DelegatingDataViewerServices( IDataViewerServices dataViewerServices ) {
		fDataViewerServices = dataViewerServices;
	}
	
	public IDataProviderTracker IDataViewerServices_createDataProviderTracker(
			MetricDataSource metricDataSource) {
		// The data source is passed through as given, and creating the tracker is left entirely to
		// the wrapped services.
		return fDataViewerServices.IDataViewerServices_createDataProviderTracker(metricDataSource);
	}

	public IControlledMetricViewerServices IDataViewerServices_getControlledMetricViewerServices() {
		return fDataViewerServices.IDataViewerServices_getControlledMetricViewerServices();
	}

	public IGenericServices IDataViewerServices_getGenericServices() {
		return fDataViewerServices.IDataViewerServices_getGenericServices();
	}

	public IGraphTimeSeriesDataManager IDataViewerServices_getGraphTimeSeriesDataManager() {
		return fDataViewerServices.IDataViewerServices_getGraphTimeSeriesDataManager();
	}

	public IHistoricalDataServices IDataViewerServices_getHistoricalDataServices() {
		return fDataViewerServices.IDataViewerServices_getHistoricalDataServices();
	}

	public ILiveDataServices IDataViewerServices_getLiveDataServices() {
		return fDataViewerServices.IDataViewerServices_getLiveDataServices();
	}

	public IMetricDecorationServices IDataViewerServices_getMetricDecorationServices() {
		return fDataViewerServices.IDataViewerServices_getMetricDecorationServices();
	}

	public IPreferencesManager IDataViewerServices_getPreferencesManager() {
		return fDataViewerServices.IDataViewerServices_getPreferencesManager();
	}

}
