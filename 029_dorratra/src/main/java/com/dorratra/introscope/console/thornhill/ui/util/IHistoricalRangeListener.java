/*
 * Event listener told of a new HistoricalQueryRange; the status panel and resolution chooser
 * implement it.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.util.HistoricalQueryRange;

import java.util.EventListener;

public interface IHistoricalRangeListener
    extends EventListener
{
    public void setHistoricalRange(HistoricalQueryRange queryRange);
}
