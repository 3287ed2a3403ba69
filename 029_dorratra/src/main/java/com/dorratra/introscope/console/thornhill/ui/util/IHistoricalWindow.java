/*
 * A historical-range-aware item that also exposes its HistoricalRangeTimeControl.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.ui.IHistoricalRangeAwareItem;

public interface IHistoricalWindow
    extends IHistoricalRangeAwareItem
{
    public HistoricalRangeTimeControl getHistoricalQueryRangeControl();
}
