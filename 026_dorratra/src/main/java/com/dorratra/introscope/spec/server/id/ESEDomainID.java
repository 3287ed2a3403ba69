/*
 * Construct ID directly under AESEConstructID, fixed to the domain item type; only the serial
 * number is chosen by the caller.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.DomainItemType;

/**
 * ESEDomainID
 */
public class ESEDomainID extends AESEConstructID 
{
    private static final long serialVersionUID = 4207940504551831737L;

    public ESEDomainID(long serialNumber)
	{
		super(DomainItemType.kDomainItemType, serialNumber);
	}
    
    public ESEDomainID()
    {
    }
    
}
