/*
 * Concrete contained construct ID that accepts any item type and serial number and adds no state.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public class DefaultContainedConstructID extends AESEContainedConstructID
{
    public DefaultContainedConstructID()
    {
    }

    public DefaultContainedConstructID(ItemType itemType, long serialNumber)
    {
		super(itemType, serialNumber);
    }
}
