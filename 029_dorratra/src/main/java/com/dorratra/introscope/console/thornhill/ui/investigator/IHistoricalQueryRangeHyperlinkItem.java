package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.util.HistoricalQueryRange;

/**
 * Implemented by hyperlink items that carry a time range the target should reuse for its
 * historical queries.
 */
public interface IHistoricalQueryRangeHyperlinkItem {

	/**
	 * Returns the range that the item should use for historical queries.
	 * <p>
	 * Hyperlink items implementing this interface can determine the historical query range that they wanted the target
	 * to use. For instance in the case of a chart, this would be the time range that the user saw the last time the chart
	 * looked at historical data.
	 */
	public HistoricalQueryRange getHistoricalQueryRange();
	
}
