package com.dorratra.introscope.appmap.common.alert;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.server.beans.alert.IExtendedAlertSnapshot;

/**
 * This interface represents the AESE-specific extension to the snapshot data for an alert.
 */
public interface ITriageMapAlertExtSnapshot extends IExtendedAlertSnapshot {
	
	/**
	 * Returns the ID of the entity that "owns" this alert state.
	 * @return an instance of {@link AESEEntityID} identifying the owning entity,
	 * or null if one has not been set.
	 */
	public AESEEntityID getOwningEntity();

}
