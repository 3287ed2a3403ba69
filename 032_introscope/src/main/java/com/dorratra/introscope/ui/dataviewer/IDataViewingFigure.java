package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.type.ItemType;

import java.util.Set;

/**
 * Describes what a data viewer can present: metric kinds, single or multiple metrics, live or
 * historical data, alerts and item types.
 */
public interface IDataViewingFigure
{
  /**
   * returns the type of this viewer.
   *
   * @return the viewer type
   * @see #getSupportedItemTypes()
   */
  public String IDataViewingFigure_getViewerType();
  
  /**
   * @return the string entity key for the string to use in menus to show for this viewer kind
   */
  public String IDataViewingFigure_getViewerNameKey();

  /**
   * checks whether the viewer allows the viewing of a single metric.
   * @return <tt>true</tt> if the viewer can view a single metric, <tt>false</tt> otherwise
   */
  public boolean IDataViewingFigure_canViewSingleMetric();

	/**
	 * Reports whether the viewer accepts a metric path, alongside the single and multiple metric
	 * checks.
	 */
	public boolean IDataViewingFigure_canViewMetricPath ();
  /**
   * checks whether the viewer allows the viewing of multiple metrics.
   * @return <tt>true</tt> if the viewer can view multiple metrics, <tt>false</tt> otherwise
   */
  public boolean IDataViewingFigure_canViewMultipleMetrics();

  /**
   * checks whether the viewer allows the viewing of live data.
   * @return <tt>true</tt> if the viewer can view live data, <tt>false</tt> otherwise
   */
  public boolean IDataViewingFigure_canViewLiveData();

  /**
   * checks whether the viewer allows the viewing of historical data.
   * @return <tt>true</tt> if the viewer can view historical data, <tt>false</tt> otherwise
   */
  public boolean IDataViewingFigure_canViewHistoricalData();

  /**
   * @return <tt>true</tt> if the viewer can show alert data, <tt>false</tt> otherwise
   */
  public boolean IDataViewingFigure_canViewAlert();

  /**
   * checks whether the viewer requires alert metrics to never be shown in isolation
   * @return <tt>true</tt> if the viewer requires alert metrics to always be shown in combination with other metrics, <tt>false</tt> otherwise
   */
  public boolean IDataViewingFigure_alertMustAccompanyMetrics();

  /**
   * returns the set of metric types that are viewable by this viewer.
   * @see KViewableMetricTypes
   */
  public Set<KViewableMetricTypes.ViewableMetricType> getViewableMetricTypesSet();

  /**
   * returns the list of item types that this viewer can render the contents of.
   * @see com.dorratra.introscope.spec.server.type.ItemType
   */
  public ItemType[] getSupportedItemTypes();

}
