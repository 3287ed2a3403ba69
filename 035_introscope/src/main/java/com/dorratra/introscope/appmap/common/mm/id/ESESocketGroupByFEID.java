/*
 * Entity ID whose serial constructor pairs the given serial with the shared
 * SocketGroupByFEItemtype singleton, while the no-argument constructor leaves the item type to the
 * base class.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.SocketGroupByFEItemtype;

public class ESESocketGroupByFEID extends AESEEntityID
{
	private static final long serialVersionUID = -1L;	
	

	public ESESocketGroupByFEID(long serial)
	{
		super(SocketGroupByFEItemtype.kSocketGroupByFEItemType, serial);
	}

	public ESESocketGroupByFEID()
	{
		super();
	}
}
