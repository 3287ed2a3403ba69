/*
 * Builds a data-provider tracker that follows exactly one metric. It wraps that metric in an
 * exact-match specifier and hands it to the full-specifier tracker superclass, which does all the
 * tracking work.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.util.event.EventPump;

/**
 * Tracks a single metric.
 */
public class SingleMetricDataProviderTracker 
    extends FullMetricSpecifierDataProviderTracker 
{
    
    
    public SingleMetricDataProviderTracker (SessionToken inToken, 
                                    EventPump inEventPump,
                                    IDataProviderTrackerAdapter inAdapter,
                                    IConnectionManager inDataSource,
                                    IPreferencesManager inPreferencesManager,
                                    Metric inMetric) 
        throws BadlyFormedNameException
    {
        // The specifier is built inline as the last argument. A BadlyFormedNameException raised
        // during construction propagates to the caller, and no tracker is created.
        super(inToken, 
              inEventPump, 
              inAdapter, 
              inDataSource, 
              inPreferencesManager, 
              new MatchExactMetricSpecifier(inMetric));
    }

}
