/*
 * Widget factory that chooses default viewers the same way as DataViewingFigureInquisitor, except
 * that a simple alert item is always shown in the "LiveGraph" viewer, whatever its metric type.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import com.dorratra.introscope.console.thornhill.manager.agent.resource.DefaultInterestingMetricMapper;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;

public class AlertGraphWidgetFactory extends DefaultWidgetFactory {

	public AlertGraphWidgetFactory(DefaultInterestingMetricMapper interestingMetricMapper,
			MetricGroupingManager metricGroupingManager)	{
		super(interestingMetricMapper, metricGroupingManager);
	}

	/**
	 * The instanceof test also matches subclasses of SimpleAlertItemType. Every other item type
	 * falls through to the general defaults, so only the alert case differs from the shared rules.
	 */
	protected String getDefaultViewerForItemTypeAndMetricType(ItemType type, KViewableMetricTypes.ViewableMetricType metricType) {
		// "special cases" for this widget...
		if (type instanceof SimpleAlertItemType) {
	          return "LiveGraph";
	    }

		// otherwise, use the general defaults...
		return DataViewingFigureInquisitor.getDefaultViewerForItemTypeAndMetricType(type, metricType);
	}
}
