package com.dorratra.introscope.ui;

import com.klg.jclass.chart.JCChartStyle;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;

/**
 * Services that provide knowledge about Metrics and the Agents that report them
 */
public interface IMetricDecorationServices
{
	/**
	 * Returns JCChartStyle for a specific Metric. The caller is not required to provide an index
	 * or any other information about the Metric apart from the Metric itself, as the implementation 
	 * will provide the correct JCChartStyle for the Metric. May return null in the case that no
	 * JCChartStyle is registered for the Metric.
	 * @param m	The Metric of interest
	 * @return The JCChartStyle for the Metric, or null if the style has not been specified.
	 * @throws MetricNotFoundException 
	 * @throws ConstructNotFoundException 
	 */
	public JCChartStyle IMetricDecorationServices_getJCChartStyle( Metric m ) throws ConstructNotFoundException, MetricNotFoundException;
	
	/**
	 * Returns JCChartStyle for a specific non-Metric. The caller is not required to provide an index
	 * or any other information about the non-Metric apart from the non-Metric itself, as the implementation 
	 * will provide the correct JCChartStyle for the non-Metric. May return null in the case that no
	 * JCChartStyle is registered for the non-Metric.
	 * 
	 * The last-requested JCChartStyle for the non-Metric will remain available after all data is cleared,
	 * if no data for the particular non-Metric is available (e.g. all domains disconnected), or if it is
	 * explicitly removed from tracking.
	 * 
	 * Throws an exception if it is passed a Metric.
	 * @param nonMetric The non-Metric of interest
	 * @return The JCChartStyle for the non-Metric, or null if the style has not been specified.
	 */
	public JCChartStyle IMetricDecorationServices_getJCChartStyleForNonMetric( Object nonMetric );
	
	/**
	 * Determine if current live data is available for a Metric true if any live Metric exists of the
	 * same type/unqualified name, or the same full name, specified in the given metric. In some cases only one will
	 * be available; if both are available, full name has precedence in the Style returned.
	 * @param m	The Metric of interest
	 * @return true if this Metric's agents are currently reporting the given Metric name, or a Metric with same full name.
	 * @throws MetricNotFoundException 
	 * @throws ConstructNotFoundException 
	 */
	public boolean IMetricDecorationServices_isLiveDataCurrentlyAvailable(Metric m) throws ConstructNotFoundException, MetricNotFoundException;
	
	/**
	 * Should the Domain name be shown as part of the standard Metric names show to users and such? Callers should
	 * check this to determine whether to include Domain via IAgentNameSpecifierWithDomain vs. vanilla IAgentNameSpecifier.
	 */
	public boolean IMetricDecorationServices_shouldShowDomain();
}
