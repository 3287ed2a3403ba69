/*
 * Contained construct ID fixed to the SNMP collection item type and marked IContainableType;
 * callers pass only the serial, and AESEID writes the type plus serial.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.IContainableType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;

public class ESESnmpCollectionID extends AESEContainedConstructID implements IContainableType 
{
	private static final long serialVersionUID = -7756151613166068794L;

	public ESESnmpCollectionID(long serialNumber)
	{
		super(SnmpCollectionItemType.kSnmpCollectionItemType, serialNumber);
	}

    public ESESnmpCollectionID()
    {
    }
}
