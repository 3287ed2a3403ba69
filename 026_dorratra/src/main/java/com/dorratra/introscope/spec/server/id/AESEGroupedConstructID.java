/*
 * Abstract grouped layer under AESEContainedConstructID that adds no state; the alert, calculator,
 * metric grouping and downtime schedule IDs extend it.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public abstract class AESEGroupedConstructID extends AESEContainedConstructID 
{
    private static final long serialVersionUID = 1500667958630248637L;

    protected AESEGroupedConstructID(ItemType itemType, long serialNumber)
	{
		super(itemType, serialNumber);
	}

    protected AESEGroupedConstructID()
    {
    }
}
