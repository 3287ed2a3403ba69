package com.dorratra.introscope.console.thornhill.manager.dataviewer;

/*
 * The interface to implement in order to use the graphing API
 */
public interface IGraphTimeSeriesDataConsumer
{
    /**
     * Handle a move of one of the series. If you're consuming by index this is important to do, otherwise you can use an object reference
     * and not use this if your plan is to correlate by objects.
     * @param oldIndex the old index of the series
     * @param newIndex the new index of the series
     */
    public void handleSeriesMove(int oldIndex, int newIndex);
    
    /**
     * A series was removed, perhaps as a part of pruning
     * @param index the series that was removed
     */
    public void handleSeriesRemove(int index);
    
    /**
     * Called when a series got added to the adapter/model
     * @param index the new index of the series
     */
    public void handleSeriesAdd(int index);
}
