/*
 * Alert ID that wraps another alert ID and takes its item type, serial number, equality and hash
 * from the wrapped ID rather than from its own inherited fields, which both constructors leave
 * unset.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ItemType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

public class AESEDashboardAlertID extends AESEAlertID
{
	private AESEAlertID fConstructID;
	
    public AESEDashboardAlertID(AESEAlertID constructID) 
    {
	    fConstructID = constructID;
	}

    public AESEDashboardAlertID()
    {
    }
	
    public AESEAlertID getConstructID()
   	{
   		return fConstructID;
   	}
    
    
       	
   	@Override
   	public boolean equals(Object obj)
   	{
   		if (this == obj) return true;
   		if (!(obj instanceof AESEDashboardAlertID)) return false;
   		// Only the wrapped IDs are compared, so two instances that each wrap null are equal.
   		return Objects.equals(fConstructID, ((AESEDashboardAlertID) obj).fConstructID);
   	}

   	@Override
   	public int hashCode()
   	{
   		return Objects.hashCode(fConstructID);
   	}

   	// overridden methods of AESEID

	@Override
	public ItemType getItemType() 
	{
		// Throws NullPointerException while the wrapped ID is null, as it is after the no-argument
		// constructor and before readExternal.
		return fConstructID.getItemType();
	}

	@Override
	public long getSerialNumber() 
	{
		return fConstructID.getSerialNumber();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeObject(fConstructID);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		fConstructID = (AESEAlertID) in.readObject();
	}
}
