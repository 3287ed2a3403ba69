package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.type.ItemType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class matches the construct based on the type of item
 * 
 *
 */
public class MatchItemTypeConstructSpecifier implements IConstructSpecifier, Externalizable
{
	private ItemType fType;
	
	/**
	 * A default constructor is needed for externalizable
	 * @deprecated
	 */
	@Deprecated
	public MatchItemTypeConstructSpecifier()
	{
	}

	public MatchItemTypeConstructSpecifier(ItemType type)
	{
		fType = type;
	}

	/**
	 * Returns <code>true</code> if the Item Type of the given construct's ID matches this item type.  
	 */
	public boolean matchesTrackedConstruct(IConstruct construct)
	{
		// Compares against the type carried by the construct's ID, not by its descriptor or name.
		return fType.equals(construct.getConstructID().getItemType());
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// One object is written and one read, so ItemType must itself be serializable for this to
		// round-trip.
		out.writeObject(fType);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		fType = (ItemType)in.readObject();
	}

}
