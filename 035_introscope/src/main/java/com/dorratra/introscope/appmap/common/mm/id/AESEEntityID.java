package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.spec.server.id.AESEGroupedConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;

/**
 * superclass for all Entity ItemId Classes
 * 
 * 
 */
public abstract class AESEEntityID extends AESEGroupedConstructID {
	private static final long serialVersionUID = -658819613854378537L;

	/**
	 * The subclasses here each pass their own fixed item type singleton together with the caller's
	 * entity id.
	 */
	public AESEEntityID( ItemType itemtype, long entityId) {
		super(itemtype, entityId);
	}

	public AESEEntityID() {
		// do nothing but needed for serialization
	}
}
