package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.type.ItemType;

      /**
       *
       * Superclass for any type of alert with no single associated AESEEntityType
       * 
      **/
public class AESETriageMapAlertID extends AESEAlertID {

	private static final long serialVersionUID = 1L;

    /**
     * Unlike the entity IDs, the caller supplies the item type here, so each subclass chooses its
     * own alert category.
     */
    public AESETriageMapAlertID(ItemType type, long instance) {
        super(type, instance);
    }
    
    public AESETriageMapAlertID() {
        // do nothing but needed for serialization
    }
}
