package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;

import java.util.Collection;

/**
 * Listens to the data sources for the Triage Map Panel.
 */
public interface ITriageMapDataSourceListener
{
    /**
     * Data Source Paths were added
     */
    void noticeDataSourcesAdded(Collection<? extends ThornhillMetricPath> matches);
    /**
     * Data Source Paths were removed
     */
    void noticeDataSourcesRemoved(Collection<ThornhillMetricPath> matches);
    /**
     * Data Source Paths were modified
     */
    void noticeDataSourcesChanged(Collection<ThornhillMetricPath> matches);
}
