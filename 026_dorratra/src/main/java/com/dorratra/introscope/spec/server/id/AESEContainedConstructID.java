/*
 * Abstract layer between AESEConstructID and the contained construct IDs that adds no fields; the
 * type and serial number are stored and serialized by AESEID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public abstract class AESEContainedConstructID extends AESEConstructID 
{
    private static final long serialVersionUID = 2358961091250649238L;

    protected AESEContainedConstructID(ItemType itemType, long serialNumber)
	{
		super(itemType, serialNumber);
	}

    protected AESEContainedConstructID()
    {
    }
}
