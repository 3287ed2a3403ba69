/*
 * Entity ID whose serial constructor pairs the given serial with the shared SocketCallByFEItemtype
 * singleton, while the no-argument constructor leaves the item type to the base class.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.SocketCallByFEItemtype;

public class ESESocketCallByFEID extends AESEEntityID
{
	private static final long serialVersionUID = -1L;	
	

	public ESESocketCallByFEID(long serial)
	{
		super(SocketCallByFEItemtype.kSocketCallByFEItemType, serial);
	}

	public ESESocketCallByFEID()
	{
		super();
	}
}
