/*
 * Describes a metric data query for triage map alerts, keyed either by one alert ID or by an
 * entity identifier, with an optional historical time range. Each public constructor sets only one
 * of the two keys, leaving the other null, and always hands a new MatchNoneMetricSpecifier to the
 * superclass. The query is carried by Java externalization: writeExternal appends both keys after
 * the superclass state, and the ObjectInput constructor reads them back in that same order.
 */
package com.dorratra.introscope.appmap.common.alert;

import com.dorratra.introscope.appmap.common.entity.AEntityIdentifier;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchNoneMetricSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TriageMapAlertDataQuery extends MetricDataQuery {
	/**
	 * Stays null for entity-based queries, so isAlertIDSet can tell the two kinds of query apart.
	 */
	private AESETriageMapAlertID fAlertID = null;
	private AEntityIdentifier fEntityIdentifier;

	/**
	 * Construct a new query that identifies a single alert.
	 * 
	 * @param alertID
	 * @param timeRange
	 */
	public TriageMapAlertDataQuery(final AESETriageMapAlertID alertID, final HistoricalQueryRange timeRange) {
		super(new MatchNoneMetricSpecifier(), timeRange);
		fAlertID = alertID;
	}

    /**
     * Construct a new query for the specified entity over the given time range.
     *
     * @param entityID
     * @param timeRange
     */
    public TriageMapAlertDataQuery(final AEntityIdentifier entityID, final HistoricalQueryRange timeRange) {
        super(new MatchNoneMetricSpecifier(), timeRange);
        fEntityIdentifier = entityID;
    }

	/**
	 * Construct a new query for the specified entity.
     *
     * @param entityID
     */
    public TriageMapAlertDataQuery(final AEntityIdentifier entityID)  {
        super(new MatchNoneMetricSpecifier());
        fEntityIdentifier = entityID;
    }

	/**
	 * Reads the superclass data first, then the alert ID, then the entity identifier, mirroring
	 * writeExternal. Either key may come back null.
	 */
	public TriageMapAlertDataQuery(ObjectInput in) throws ClassNotFoundException, IOException {
		super(in);
		fAlertID = (AESETriageMapAlertID) in.readObject();
        fEntityIdentifier = (AEntityIdentifier) in.readObject();
	}

    public boolean isAlertIDSet()
    {
        if (fAlertID != null)
            return true;
        else
            return false;
    }

	public AESETriageMapAlertID getAlertID() {
		return fAlertID;
	}

    public AEntityIdentifier getEntityIdentifier() {
        return fEntityIdentifier;
    }

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fAlertID);
        out.writeObject(fEntityIdentifier);
	}
}
