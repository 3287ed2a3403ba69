/*
 * Contained construct ID fixed to the feature item type; instances differ only by serial number,
 * which AESEID compares and serializes.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.FeatureItemType;

/**
 * ESEFeatureID
 */
public class ESEFeatureID extends AESEContainedConstructID 
{
    private static final long serialVersionUID = -1954743483599797311L;

	public ESEFeatureID(long serialNumber)
	{
		super(FeatureItemType.kFeatureItemType, serialNumber);
	}

    public ESEFeatureID()
    {
    }
}
