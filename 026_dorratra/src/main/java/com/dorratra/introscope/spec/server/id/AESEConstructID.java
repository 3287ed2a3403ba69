/*
 * Abstract construct level of the ID hierarchy that adds no state; both constructors only pass the
 * item type and serial number up to AESEGizmoID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public abstract class AESEConstructID extends AESEGizmoID 
{
    private static final long serialVersionUID = 9014522432604512450L;

    protected AESEConstructID(ItemType itemType, long serialNumber)
	{
		super(itemType, serialNumber);
	}

    protected AESEConstructID()
    {
    }
}
