/*
 * Base of the ID hierarchy, holding an item type plus a long serial number that together drive
 * equality, hashing, printing and externalization; getTypeCookie goes through getItemType, so a
 * subclass that overrides that getter changes the cookie too.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class of all externalizable IDs: an item type plus a serial number.
 */
public abstract class AESEID implements Externalizable 
{
	private static final long serialVersionUID = -8441409536144947206L;
    
	private ItemType fItemType;
	private long fSerialNumber;
    
    protected AESEID(ItemType itemType, long serialNumber)
    {
		fItemType = itemType;
		fSerialNumber = serialNumber;
	}

    /**
     * Used during deserialization; the type stays null and the serial 0 until readExternal runs,
     * so getTypeCookie throws NullPointerException before then.
     */
    protected AESEID()
    {
    }
    
	public int getTypeCookie() 
	{
		return getItemType().getTypeCookie();
	}
	
	public ItemType getItemType() 
	{
		return fItemType;
	}
	
	public long getSerialNumber() 
	{
		return fSerialNumber;
	}
	
	
	
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((fItemType == null) ? 0 : fItemType.hashCode());
        // Folds the 64-bit serial into 32 bits; for a null type and serial 5 the result is 31*31 +
        // 5 = 966.
        result = PRIME * result + (int) (fSerialNumber ^ (fSerialNumber >>> 32));
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so IDs of different concrete classes never compare equal,
        // even with the same type and serial.
        if (getClass() != obj.getClass())
            return false;
        final AESEID other = (AESEID) obj;
        if (fItemType == null) {
            if (other.fItemType != null)
                return false;
        } else if (!fItemType.equals(other.fItemType))
            return false;
        if (fSerialNumber != other.fSerialNumber)
            return false;
        return true;
    }
    
	@Override
	public String toString() 
	{
		return "AESEID: type=" + fItemType + " serial=" + fSerialNumber;
	}
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fItemType);
        out.writeLong(fSerialNumber);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
        // Reads the type and then the serial, the order writeExternal writes them.
        fItemType = (ItemType)in.readObject();
        fSerialNumber = in.readLong();
    }

}
