/*
 * Alert ID for triage map contributing alerts; unlike the alert and summary IDs it extends
 * AESETriageMapAlertID directly, skipping the abstract entity alert level, and is marked
 * IContainableType.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.TriageMapContributingAlertItemType;
import com.dorratra.introscope.spec.server.type.IContainableType;

      /**
       *
       * Triage Map Contributing Alert IDs - for TriageMapContributingAlerts
       * 
      **/
public class ESETriageMapContributingAlertID extends AESETriageMapAlertID implements IContainableType {

	private static final long serialVersionUID = 1L;
	
    public ESETriageMapContributingAlertID(long instance) {
        // Binds the contributing-alert type singleton to the given instance number.
        super(TriageMapContributingAlertItemType.kTriageMapContributingAlertItemType, instance);
    }
    
    public ESETriageMapContributingAlertID() {
        // do nothing but needed for serialization
    }
}
