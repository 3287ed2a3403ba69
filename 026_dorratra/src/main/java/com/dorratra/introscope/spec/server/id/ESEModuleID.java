/*
 * Construct ID fixed to the management module item type; the caller supplies the serial, and
 * AESEID provides equality, hashing and serialization.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;

/**
 * ESEModuleID
 */
public class ESEModuleID extends AESEConstructID 
{
    private static final long serialVersionUID = -1453279598202428761L;

	public ESEModuleID(long serialNumber)
	{
		super(ManagementModuleItemType.kManagementModuleItemType, serialNumber);
	}

    public ESEModuleID()
    {
    }
}
