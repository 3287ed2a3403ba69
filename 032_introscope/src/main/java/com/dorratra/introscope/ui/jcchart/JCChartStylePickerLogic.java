/*
 * Picks chart styles for plotted series by delegating to the metric decoration services, which
 * decide the style for a metric or for another identifier. A locally unique factory is built for
 * the chart at construction, but the public lookups never consult it.
 */
package com.dorratra.introscope.ui.jcchart;

import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.ui.IMetricDecorationServices;

public class JCChartStylePickerLogic
{
	private static final boolean kUseGlobalJCChartStyleAllocation = true;
	
	private JCChart fChart;
	private IMetricDecorationServices fMetricDecorationServices;
	  	
	private IJCChartStyleFactory fLocalStyleFactory;
	

	public JCChartStylePickerLogic(final JCChart chart, final IMetricDecorationServices mds)
	{
		super();
		fChart = chart;
		fLocalStyleFactory = new LocallyUniqueJCChartStyleFactory(fChart);
		fMetricDecorationServices = mds;
	}
	
	private IJCChartStyleFactory getLocalStyleFactory()
	{
		return fLocalStyleFactory;
	}

	private IMetricDecorationServices getMetricDecorationServices()
	{
		return fMetricDecorationServices;
	}

	/**
	 * Unlike the hash path of the colour-driven factory, the local factory ignores hashCode.
	 */
	private JCChartStyle makeNewLocalStyle(final int hashCode) 
	{
		return getLocalStyleFactory().IJCChartStyleFactory_getNewUniqueStyle(hashCode);
	}    
	
    /**
     * When the services cannot find the construct or the metric, falls back to the chart's own
     * default style, so callers get a style instead of either exception.
     */
    private JCChartStyle getGlobalStyle(final Metric fullMetric)
    {
        try
        {
            return getMetricDecorationServices()
                .IMetricDecorationServices_getJCChartStyle(fullMetric);
        }
        catch (ConstructNotFoundException e)
        {
            return JCChartStyle.makeDefault(fChart);
        }
        catch (MetricNotFoundException e)
        {
            return JCChartStyle.makeDefault(fChart);
        }
    }
    
    /**
     * No fallback here: whatever the services return or throw reaches the caller unchanged.
     */
    private JCChartStyle getGlobalStyleForNonMetric(final Object identifier)
    {
        return getMetricDecorationServices().
            IMetricDecorationServices_getJCChartStyleForNonMetric(identifier);
	}

	public JCChartStyle getStyleForMetric(final Metric fullMetric)
	{
		return getGlobalStyle(fullMetric);
	}

    public JCChartStyle getStyleForNonMetric(final Object identifier)
    {
        return getGlobalStyleForNonMetric(identifier);
    }
}
