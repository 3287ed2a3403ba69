/*
 * Contained construct ID fixed to the dashboard item type and marked IContainableType; callers
 * supply only the serial number, and AESEID handles equality and serialization.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.IContainableType;

public class ESEDashboardID extends AESEContainedConstructID implements IContainableType 
{
    private static final long serialVersionUID = 2033113874211744142L;

    public ESEDashboardID(long serialNumber)
	{
		super(DashboardItemType.kDashboardItemType, serialNumber);
	}

    public ESEDashboardID()
    {
    }	
}
