/*
 * Concrete alert ID under the grouped construct IDs that adds no state; its public no-argument
 * constructor lets Externalizable deserialization create it.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

public class AESEAlertID extends AESEGroupedConstructID 
{
    private static final long serialVersionUID = -6588198644152968537L;
		
    public AESEAlertID(ItemType itemType, long serialNumber)
	{
		super(itemType, serialNumber);
	}
	
    public AESEAlertID()
    {
    }

}
