package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.util.HistoricalQueryRange;

/**
 * Interface used by widgets that want to use the HistoricalRangeStatusPanel's services.
 */
public interface IHistoricalRangeStatusPanel
{
    /**
     * Called when the historical query range configured for the viewer changes.
     *
     * @param queryRange The <code>HistoricalQueryRange</code> for the subject of the
     * HistoricalRangeStatusPanel.
     */
    public void setHistoricalRange(HistoricalQueryRange queryRange);
}
