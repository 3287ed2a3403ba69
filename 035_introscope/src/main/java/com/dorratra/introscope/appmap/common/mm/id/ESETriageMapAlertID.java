package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.TriageMapAlertItemType;
import com.dorratra.introscope.spec.server.type.IContainableType;

      /**
       *
       * Triage Map Alert IDs - for TriageMapAlerts
       * 
      **/
public class ESETriageMapAlertID extends AESETriageMapEntityAlertID implements IContainableType {

	private static final long serialVersionUID = 1L;
	
    /**
     * The category is "TriageMapAlert", the same string the base triage alert item type uses.
     */
    public ESETriageMapAlertID(long instance) {
        super(TriageMapAlertItemType.kTriageMapAlertItemType, instance);
    }
    
    public ESETriageMapAlertID() {
        // do nothing but needed for serialization
    }
}
