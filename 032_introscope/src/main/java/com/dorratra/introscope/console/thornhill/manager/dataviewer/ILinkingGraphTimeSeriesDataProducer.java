package com.dorratra.introscope.console.thornhill.manager.dataviewer;

/*
 * A particular type of data that gets linked to other surfaces if you click on it
 */
public interface ILinkingGraphTimeSeriesDataProducer extends IGraphTimeSeriesDataProducer
{
    /**
     * Receives the chosen points with the filters and natural start and end times in effect.
     */
    public void viewDataPointDetails(AGraphTimeSeriesDataPoint[] dataPoint, GraphTimeSeriesFilterContainer filters, long naturalStartTime, long naturalEndTime);
}
