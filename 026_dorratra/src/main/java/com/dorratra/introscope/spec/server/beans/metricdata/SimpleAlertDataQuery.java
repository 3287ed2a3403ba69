/*
 * Narrows AlertDataQuery to simple alerts: both constructors hand everything to the superclass,
 * and getSimpleAlertID casts the stored ID back to ESESimpleAlertID.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.alert.AlertDataQuery;
import com.dorratra.introscope.spec.server.id.ESESimpleAlertID;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * A query for the data of a simple alert over a time range, optionally narrowed to agents.
 */
public class SimpleAlertDataQuery extends AlertDataQuery {

    public SimpleAlertDataQuery(ESESimpleAlertID alertID,
                                HistoricalQueryRange range,
                                IAgentNameSpecifierIgnoringDomain agentNameLens) {
        // Taking the alert ID as ESESimpleAlertID keeps the cast in getSimpleAlertID from failing
        // for queries built through this constructor.
        super(alertID, range, agentNameLens);
    }

    public SimpleAlertDataQuery(ObjectInput pInput) throws ClassNotFoundException, IOException {
        // This class holds no fields of its own, so the superclass restores all of the state.
        super(pInput);
    }

    public ESESimpleAlertID getSimpleAlertID() {
        return (ESESimpleAlertID) getAlertID();
    }
}
