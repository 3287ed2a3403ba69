/*
 * Contained construct ID fixed to the alert action item type, so only the serial number varies
 * between instances.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.AlertActionItemType;

public class ESEAlertActionID extends AESEContainedConstructID 
{
    private static final long serialVersionUID = -1070499472549982300L;

    public ESEAlertActionID(long serialNumber)
	{
		super(AlertActionItemType.kAlertActionItemType, serialNumber);
	}
    
    public ESEAlertActionID()
    {
    }

}
