/*
 * Alert ID fixed to the summary alert item type and marked IContainableType; the serial number is
 * the only constructor input, and all state is held in AESEID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.IContainableType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;

public class ESESummaryAlertID extends AESEAlertID implements IContainableType 
{
    private static final long serialVersionUID = -7884236667392989657L;

	public ESESummaryAlertID(long serialNumber)
	{
		super(SummaryAlertItemType.kSummaryAlertItemType, serialNumber);
	}
    
    public ESESummaryAlertID()
    {
    }
}
