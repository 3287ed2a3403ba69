/*
 * Abstract gizmo layer of the ID hierarchy that adds no state and only forwards the item type and
 * serial number to AESEID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public abstract class AESEGizmoID extends AESEID 
{
    private static final long serialVersionUID = 8246375327245618488L;

    protected AESEGizmoID(ItemType itemType, long serialNumber)
	{
		super(itemType, serialNumber);
	}

    protected AESEGizmoID()
    {
    }
}
