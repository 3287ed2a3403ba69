/*
 * Gives data viewers access to the services they depend on: generic UI services, live and
 * historical data services, controlled metric viewer and metric decoration services, the graph
 * time series data manager and the preferences manager. It also acts as the factory for data
 * provider trackers.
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

/**
 * A public interface to support access to the services used by data viewers.
 */
public interface IDataViewerServices
{
  public IGenericServices IDataViewerServices_getGenericServices();

  public ILiveDataServices IDataViewerServices_getLiveDataServices();

  public IHistoricalDataServices IDataViewerServices_getHistoricalDataServices();

  public IControlledMetricViewerServices IDataViewerServices_getControlledMetricViewerServices();

  public IMetricDecorationServices IDataViewerServices_getMetricDecorationServices();

  /**
   * Returns a tracker bound to the given data source; its IDataProviderTracker methods start and
   * stop subscription tracking and run historical queries.
   */
  public IDataProviderTracker IDataViewerServices_createDataProviderTracker(MetricDataSource dataSource);

	IGraphTimeSeriesDataManager IDataViewerServices_getGraphTimeSeriesDataManager();

	IPreferencesManager IDataViewerServices_getPreferencesManager();
}
