/*
 * Describes a kind of user realm: its name, implementing class name, description, three capability
 * flags and an insertion-ordered map of RealmProperty objects keyed by id. The stream constructor
 * and writeExternal share one field order, and the property count is written ahead of the
 * properties.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RealmDescriptor implements IConstructorExternalizable
{
	public RealmDescriptor(String name, String classname, String description, boolean canEditUsers, boolean canEditGroups, boolean acceptProperties)
	{
		fName = name;
		fRealmClass = classname;
		// A null description becomes "" because writeUTF cannot write null. Name and classname get
		// no such default and must be non-null to serialize.
		fDescription = description== null ? "" : description;
		fCanEditUsers = canEditUsers;
		fCanEditGroups = canEditGroups;
		fCanAcceptProperties = acceptProperties;
	}
	
	public void addProperty(RealmProperty p)
	{
		// A second property with the same id replaces the first, and the LinkedHashMap keeps the
		// first one's position in the iteration order.
		fProperties.put(p.getId(), p);
	}
	
	public RealmDescriptor(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fName = in.readUTF();
		fDescription = in.readUTF();
		// The stream order is name, description, class, which differs from the public
		// constructor's parameter order.
		fRealmClass = in.readUTF();

		fCanEditUsers = in.readBoolean();
		fCanEditGroups = in.readBoolean();
		fCanAcceptProperties = in.readBoolean();
		
		int numProps = in.readInt();
		// Pre-decrement runs the body exactly numProps times: for 2 it runs at 1 and at 0. A count
		// of zero or less reads no properties.
		while(--numProps >= 0)
		{
			addProperty((RealmProperty) in.readObject());
		}			
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(fName);
		out.writeUTF(fDescription);
		out.writeUTF(fRealmClass);

		out.writeBoolean(fCanEditUsers);
		out.writeBoolean(fCanEditGroups);
		out.writeBoolean(fCanAcceptProperties);
		
		out.writeInt(fProperties.size());
		for (RealmProperty prop : fProperties.values())
		{
			out.writeObject(prop);
		}
	}	

	public final String getDescription()
	{
		return fDescription;
	}

	public final boolean isEditUsers()
	{
		return fCanEditUsers;
	}
	
	public final boolean canAcceptProperties()
	{
		return fCanAcceptProperties;
	}

	public final boolean isEditGroups()
	{
		return fCanEditGroups;
	}

	public final String getName()
	{
		return fName;
	}

	public final String getRealmClass()
	{
		return fRealmClass;
	}	

	public final Map<String, RealmProperty> getProperties()
	{
		// Returns the live map, so changes made by callers alter what writeExternal sends.
		return fProperties;
	}
	
	public String toString()
	{
		return new StringBuilder()
						.append("RealmDescriptor[")
						.append(fName)
						.append("; ")
						.append(fRealmClass)
						.append("]")
						.toString();
	}

	private final String fName;
	private final String fDescription;
	private final String fRealmClass;
	private final Map<String,RealmProperty> fProperties = new LinkedHashMap<String,RealmProperty>();

	private final boolean fCanEditUsers;
	private final boolean fCanEditGroups;
	private final boolean fCanAcceptProperties;
}
