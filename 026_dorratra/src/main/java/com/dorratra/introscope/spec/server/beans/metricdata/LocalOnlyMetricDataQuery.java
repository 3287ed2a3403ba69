/*
 * A MetricDataQuery subtype that adds no state of its own. Each constructor passes straight to the
 * matching superclass constructor, including one that reads the query back from an ObjectInput.
 * cloneQuery builds a fresh instance of this subtype from the same metric specifier and time
 * range, then copies the remaining settings across one by one.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;

public class LocalOnlyMetricDataQuery extends MetricDataQuery {

	public LocalOnlyMetricDataQuery(ObjectInput in) throws ClassNotFoundException, IOException {
		super(in);
	}

	public LocalOnlyMetricDataQuery(IMetricSpecifier metric, HistoricalQueryRange queryParams) {
		super(metric, queryParams);
	}

	public LocalOnlyMetricDataQuery(IMetricSpecifier stats) {
		super(stats);
	}

	public LocalOnlyMetricDataQuery(IMetricSpecifier metricSpecifier, Frequency period) {
		super(metricSpecifier, period);
	}
	public MetricDataQuery cloneQuery() {
	// Building through this class rather than the superclass keeps the copy a
	// LocalOnlyMetricDataQuery. Any query setting not copied below is not carried over from this
	// query.
	MetricDataQuery newQuery = new LocalOnlyMetricDataQuery(getMetricSpecifier(),getTimeRange());
		newQuery.setMaximumMetricMatches(getMaximumMetricMatches());
		newQuery.setCrossMetricAggregationMetric(getCrossMetricAggregratedMetric());
		newQuery.setFilter(getFilter());
		newQuery.setTracing(isTracing());
		newQuery.setQueryFunction(getQueryFunction());
		newQuery.setHighPriority(this.getIsHighPriority());
		newQuery.setMergeOnSpace(isMergeOnSpace());
		newQuery.setCreateTimesliceHoles(getTimesliceHoles());
		newQuery.setSendExceptionWhenHistoricalIncomplete(sendsExceptionWhenHistoricalIncomplete());
		// Unlike its neighbours this setter has no set prefix, but it copies the
		// incomplete-results flag the same way.
		newQuery.sendExceptionOnIncompleteResults(sendsExceptionOnIncompleteResults());
		newQuery.setSendNullTimeslicesIfNoData(isSendFillerTimeslices());
		newQuery.setTimeAggregateAllResults(isTimeAggregateAllResults());
		return newQuery;
	}

}
