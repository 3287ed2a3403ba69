/*
 * Abstract alert ID level below AESETriageMapAlertID; ESETriageMapAlertID and
 * ESETriageMapSummaryAlertID extend it, and both of its constructors add nothing beyond the
 * superclass.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public abstract class AESETriageMapEntityAlertID extends AESETriageMapAlertID {

	private static final long serialVersionUID = 1L;

    public AESETriageMapEntityAlertID(ItemType type, long instance) {
        super(type, instance);   
    }
    
    public AESETriageMapEntityAlertID() {
        // do nothing but needed for serialization
    }
}
