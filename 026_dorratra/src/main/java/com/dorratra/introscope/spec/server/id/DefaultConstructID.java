/*
 * Concrete construct ID that takes any item type and serial number from the caller and holds no
 * state beyond what AESEID stores and serializes.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public class DefaultConstructID extends AESEConstructID 
{
	private static final long serialVersionUID = -1954743483599797311L;

	public DefaultConstructID(ItemType type, long serialNumber)
	{
		super(type, serialNumber);
	}
    
    public DefaultConstructID()
    {
    }	
}
