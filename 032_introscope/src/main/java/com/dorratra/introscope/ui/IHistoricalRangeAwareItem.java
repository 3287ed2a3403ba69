package com.dorratra.introscope.ui;

import com.dorratra.introscope.util.HistoricalQueryRange;

/**
 * An interface for infrastructure objects that understand their historical data range.
 */
public interface IHistoricalRangeAwareItem
{
	/**
	 * Obtains the historical range set on this object.
	 *
	 * May return null if the range is absent or otherwise undefined.
	 *
	 * @return HistoricalQueryRange, null if absent or undefined
	 */
	public HistoricalQueryRange getHistoricalRange();
}
