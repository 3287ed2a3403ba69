package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesBooleanFilterParameter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesExpressionFilterParameter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesNumericalFilterParameter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesNumericalRangeFilterParameter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesSelectionFilterParameter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.IGraphTimeSeriesFilterParameter;

/**
 * This class returns a filter panel for the specified
 * filter.  It functions almost as an abstract factory.
 */
public class GraphTimeSeriesDataFilterPanelHelper {
	
		
	/**
	 * Return the panel for this filter.  One instanceof check here
	 * creates the proper panel for the filter, rather than case
	 * statements of if-then-else inside the dialog.
	 * 
	 * @param filter The filter we'd like a panel for.
	 * @return The panel for this filter that can be added to the sub UI,
	 * or null if the filter type is not supported.
	 */
	public static AGraphTimeSeriesDataFilterPanel getPanelForFilter(IGraphTimeSeriesFilterParameter filter) {
		// The first matching instanceof wins. A parameter class that extends more than one of
		// these types gets the panel of the earliest branch, so reordering these checks can change
		// which panel is built.
		if (filter instanceof AGraphTimeSeriesExpressionFilterParameter) {
			return new GraphTimeSeriesDataExpressionFilterPanel((AGraphTimeSeriesExpressionFilterParameter)filter);
		}
		else if (filter instanceof AGraphTimeSeriesSelectionFilterParameter) {
			return new GraphTimeSeriesDataSelectionFilterPanel((AGraphTimeSeriesSelectionFilterParameter)filter);
		}
		else if (filter instanceof AGraphTimeSeriesBooleanFilterParameter) {
			return new GraphTimeSeriesDataBooleanFilterPanel((AGraphTimeSeriesBooleanFilterParameter)filter);
		}
		else if (filter instanceof AGraphTimeSeriesNumericalFilterParameter) {
			return new GraphTimeSeriesDataNumericalFilterPanel((AGraphTimeSeriesNumericalFilterParameter)filter);
		}
		else if (filter instanceof AGraphTimeSeriesNumericalRangeFilterParameter) {
			return new GraphTimeSeriesDataNumericalRangeFilterPanel((AGraphTimeSeriesNumericalRangeFilterParameter)filter);
		}
		// Any other parameter type, or a null filter, yields null. A new parameter type needs its
		// own branch here.
		return null;
	}
}
