/*
 * Wraps an alert ID in a lensable data query whose metric specifier matches no metric, so the
 * alert itself, not metric patterns, marks what is asked for. The caller supplies the historical
 * range and the agent-name lens. The stream constructor and writeExternal must handle the base
 * state and the alert ID in the same order.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricdata.ALensableDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchNoneMetricSpecifier;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AlertDataQuery 
    extends ALensableDataQuery {

    private final AESEAlertID fAlertID;

    public AlertDataQuery(AESEAlertID alertID, 
                          HistoricalQueryRange range,
                          IAgentNameSpecifierIgnoringDomain agentNameLens) {
        
        // The base query gets a specifier that matches no metric; the alert ID is kept separately
        // in this class.
        super(new MatchNoneMetricSpecifier(), range, agentNameLens);

        fAlertID = alertID;
    }

    public AlertDataQuery(AESEAlertID alertID) {
        // Passes null for both the historical range and the agent-name lens.
        this(alertID, null, null);
    }

    public AlertDataQuery(ObjectInput pInput) 
        throws ClassNotFoundException, 
               IOException {
        
        super(pInput);
        // Read after the base fields because writeExternal writes the base state first and the
        // alert ID last; changing one order without the other breaks deserialization.
        fAlertID = (AESEAlertID) pInput.readObject();
    }
    
    public AESEAlertID getAlertID() {
        return fAlertID;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.spec.server.beans.metricdata.ALensableDataQuery#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput pOutput) 
        throws IOException {
        
        super.writeExternal(pOutput);
        pOutput.writeObject(fAlertID);
    }

}
