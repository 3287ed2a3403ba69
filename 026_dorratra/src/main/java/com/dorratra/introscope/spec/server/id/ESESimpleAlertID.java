/*
 * Alert ID fixed to the simple alert item type and marked IContainableType; because AESEID
 * compares exact classes, it never equals a summary alert ID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.IContainableType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;

public class ESESimpleAlertID extends AESEAlertID implements IContainableType
{
   
    private static final long serialVersionUID = -72201061285414409L;

    public ESESimpleAlertID(long serialNumber)
	{
		super(SimpleAlertItemType.kSimpleAlertItemType, serialNumber);
	}
    
    public ESESimpleAlertID()
    {
    }

}
