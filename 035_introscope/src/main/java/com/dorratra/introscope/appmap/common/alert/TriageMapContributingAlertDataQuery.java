/*
 * Narrows an entity-based triage map alert query to one metric, given by its category and name,
 * with or without a time range. Its serialized form layers on the parent's: the parent's fields
 * come first, then the category, then the name.
 */
package com.dorratra.introscope.appmap.common.alert;

import com.dorratra.introscope.appmap.common.entity.AEntityIdentifier;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor.MetricCategory;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TriageMapContributingAlertDataQuery extends TriageMapAlertDataQuery {
	private MetricCategory fMetricCategory;
	private String fMetricName;

	/**
	 * The alert ID stays null here, because only the parent's entity constructors are used.
	 */
	public TriageMapContributingAlertDataQuery(AEntityIdentifier entityID, MetricCategory entityMetricCategory, String entityMetricName,
			HistoricalQueryRange timeRange) {
		super(entityID, timeRange);
		fMetricCategory = entityMetricCategory;
		fMetricName = entityMetricName;
	}

	public TriageMapContributingAlertDataQuery(AEntityIdentifier entityID, MetricCategory entityMetricCategory,	String entityMetricName) {
		super(entityID);
		fMetricCategory = entityMetricCategory;
		fMetricName = entityMetricName;
	}

	public MetricCategory getMetricCategory() {
		return fMetricCategory;
	}

	public String getMetricName() {
		return fMetricName;
	}

	/**
	 * Must read in the exact order that writeExternal writes: the parent state with both parent
	 * keys, then the category, then the name. Changing the order on only one side would misread
	 * the stream.
	 */
	public TriageMapContributingAlertDataQuery(final ObjectInput inputStream) throws ClassNotFoundException, IOException{
		super(inputStream);
		fMetricCategory = (MetricCategory) inputStream.readObject();
		fMetricName = (String)inputStream.readObject();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fMetricCategory);
		out.writeObject(fMetricName);

	}
}
