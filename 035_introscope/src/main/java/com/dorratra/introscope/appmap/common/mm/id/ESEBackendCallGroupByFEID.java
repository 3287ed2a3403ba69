/*
 * Entity ID tied to BackendCallGroupByFEItemtype, the FrontendCBGroup category.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.BackendCallGroupByFEItemtype;

public class ESEBackendCallGroupByFEID extends AESEEntityID {

	private static final long serialVersionUID = -1L;

	/**
	 * Pairs the shared type singleton with the given itemId; the no-arg constructor below sets
	 * neither.
	 */
	public ESEBackendCallGroupByFEID(long itemId) {
		super(BackendCallGroupByFEItemtype.kBackendCallGroupByFEItemType, itemId);
	}
	
	public ESEBackendCallGroupByFEID(){
		
	}
}
