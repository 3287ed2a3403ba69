/*
 * Contained construct ID fixed to the persistent collection item type; its public no-argument
 * constructor lets Externalizable deserialization create it before readExternal fills in the type
 * and serial.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.PersistentCollectionItemType;

/**
 * ESEPersistentCollectionID
 */
public class ESEPersistentCollectionID extends AESEContainedConstructID 
{
    private static final long serialVersionUID = 5476619362893513380L;
    
    public ESEPersistentCollectionID(long serialNumber)
    {
        super(PersistentCollectionItemType.kPersistentCollectionItemType, serialNumber);
    }
    
    public ESEPersistentCollectionID()
    {
    }
}
