package com.dorratra.introscope.console.thornhill.ui.util;

/**
 * Interface used to specify that the object has a HistoricalRangeStatusPanel that 
 * displays information about the HistoricalRange
 */
public interface IHistoricalRangeStatusBar
{
    /**
     * Returns the panel that receives this object's range updates.
     */
    public IHistoricalRangeStatusPanel getStatusPanel();
}
