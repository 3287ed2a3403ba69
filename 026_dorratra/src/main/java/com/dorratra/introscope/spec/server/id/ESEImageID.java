/*
 * Contained construct ID fixed to the image item type, with the serial number as the only caller
 * input.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ImageItemType;

/**
 * ESEImageID
 */
public class ESEImageID extends AESEContainedConstructID 
{
    private static final long serialVersionUID = -6333106794452879211L;

    public ESEImageID(long serialNumber)
	{
		super(ImageItemType.kImageItemType, serialNumber);
	}

    public ESEImageID()
    {
    }
	
}
