/*
 * Declares a result set that reports its metric names, its metric count and a timeslice range. The
 * range is held as a first time marker plus a number of timeslices.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.Metric;

public interface IMetricResultSet {
    class TimesliceRange {
        TimeMarker m_first;
        int m_numTimeslices;

        /**
         * This constructor is package-private, so only code in this package can build a range.
         */
        TimesliceRange(TimeMarker first, int numTimeslices)
        {
            m_first = first;
            m_numTimeslices = numTimeslices;
        }

        public TimeMarker first()
        {
            return m_first;
        }

        public int numTimeslices()
        {
            return m_numTimeslices;
        }
    }

    TimesliceRange range();

    int getNumberOfMetrics();

    Metric[] getMetricNames();
}
