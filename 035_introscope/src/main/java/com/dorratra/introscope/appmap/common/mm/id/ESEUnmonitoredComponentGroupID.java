/*
 * Grouped-construct ID rather than an entity ID like the socket IDs; its serial constructor pairs
 * the serial with the UnmonitoredComponentGroupItemType singleton, and the no-argument constructor
 * defers entirely to the base class.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.UnmonitoredComponentGroupItemType;
import com.dorratra.introscope.spec.server.id.AESEGroupedConstructID;

public class ESEUnmonitoredComponentGroupID extends AESEGroupedConstructID
{
	private static final long serialVersionUID = -1L;

	public ESEUnmonitoredComponentGroupID(long serial)
	{
		super(UnmonitoredComponentGroupItemType.kUnmonitoredComponentGroupItemType, serial);
	}
	
	public ESEUnmonitoredComponentGroupID()
	{
		super();
	}
}
