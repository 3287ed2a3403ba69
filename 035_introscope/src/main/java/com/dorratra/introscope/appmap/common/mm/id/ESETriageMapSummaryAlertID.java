/*
 * Alert ID for triage map summary alerts, built on the abstract entity alert level and marked
 * IContainableType; the numbered constructor fixes its type to the summary singleton.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.TriageMapSummaryAlertItemType;
import com.dorratra.introscope.spec.server.type.IContainableType;

      /**
       *
       * Triage Map Summary Alert IDs - for TriageMapSummaryAlerts
       * 
      **/
public class ESETriageMapSummaryAlertID extends AESETriageMapEntityAlertID implements IContainableType {

	private static final long serialVersionUID = 1L;
	
    public ESETriageMapSummaryAlertID(long instance) {
        // The instance number is passed through unchanged.
        super(TriageMapSummaryAlertItemType.kTriageMapSummaryAlertItemType, instance);
    }
    
    public ESETriageMapSummaryAlertID() {
        // do nothing but needed for serialization
    }
}
