package com.dorratra.isengard.registry;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.DirectoryEntry;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A RegistryEntry associates a map of properties and a set of Addresses with an entry in a Registry.
 */
public final class RegistryEntry implements DirectoryEntry
{
	// /////////////////////////////////////////////////////////////////////////////
	// VARIABLES
	// /////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 6906048295966804055L;

	private static final String kAddressName = "Address";

	// The properties of this entry.
	private HashMap<String, Object> fMap;

	// The time the service was created
	private int fCreationTime;

	// The Post Office that holds this service
	private transient PostOfficeSpecifier fPostOffice;

	// /////////////////////////////////////////////////////////////////////////////
	// METHODS
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 * 
	 */
	public RegistryEntry()
	{
		fMap = new HashMap<String, Object>(3);

		fMap.put(kAddressName, new HashSet<Address>(1));
	}

	/**
	 * Return the Addresses for this entry
	 */
	@SuppressWarnings("unchecked")
	public Set<Address> getAddresses()
	{
		return (Set<Address>) fMap.get(kAddressName);
	}

	/**
	 * Add an address to this entry
	 * 
	 * @param address
	 *            Address to add
	 */
	public void addAddress(Address address)
	{
		getAddresses().add(address);
	}

	/**
	 * Remove an address from this entry
	 * 
	 * @param address
	 *            Address to remove
	 */
	public void removeAddress(Address address)
	{
		getAddresses().remove(address);
	}

	/**
	 * Set Address of object relating to this entry
	 * 
	 * @param address
	 *            Address of object
	 */
	public void setAddress(Address address)
	{
		Set<Address> addresses = getAddresses();
		addresses.clear();
		addresses.add(address);
	}

	/**
	 * Set value of a certain property
	 * 
	 * @param name
	 *            Property Name
	 * @param value
	 *            property value
	 */
	public void setProperty(String name, Object value)
	{
		fMap.put(name, value);
	}

	/**
	 * Set multiple properties (simply a shorthand version to avoid for loops)
	 * 
	 * @param map
	 *            map of properties
	 */
	public void setProperties(Map map)
	{
		fMap.putAll(map);
	}

	/**
	 * Retrieves the properties map associated with this registry entry (not a copy)
	 * 
	 * @return Returns the properties set.
	 */
	public Map getProperties()
	{
		return fMap;
	}

	/**
	 * Set the creation time of this service
	 * 
	 * @param creationTime
	 *            Time this service was created
	 */
	public void setCreationTime(int creationTime)
	{
		fCreationTime = creationTime;
	}

	/**
	 * Get the creation time of this service
	 * 
	 * @return The creation time of this service
	 */
	public int getCreationTime()
	{
		return fCreationTime;
	}

	/**
	 * Get the address of object relating to this entry, if it has exactly one
	 * 
	 * @return Address of object, or null
	 */
	public Address getAddress()
	{
		Set<Address> addresses = getAddresses();
		if (addresses.size() == 1)
		{
			return addresses.iterator().next();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get value of a certain property
	 * 
	 * @param name
	 *            Property Name
	 * @return Property Value requested
	 */
	public Object getProperty(String name)
	{
		return fMap.get(name);
	}

	/**
	 * Sets the PostOffice of the service associated with this registry entry
	 */
	public void setPostOffice(PostOfficeSpecifier po)
	{
		fPostOffice = po;
	}

	/**
	 * @return Returns the PostOfficeSpecifier of the service associated with this registry entry.
	 */
	public PostOfficeSpecifier getPostOffice()
	{
		return fPostOffice;
	}

	/**
	 * Print an entry to a string
	 * 
	 * @return String representation
	 */
	public String toString()
	{
		Iterator i = fMap.keySet().iterator();
		String s = "";

		while (i.hasNext())
		{
			String key = (String) i.next();
			Object value = fMap.get(key);
			s += "{" + key + ": " + value + "}";
		}

		return s;
	}

	/**
	 * Externalizable Methods (avoid Serialization overhead) - write
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(fCreationTime);
		out.writeObject(fMap);
	}

	/**
	 * Externalizable Methods (avoid Serialization overhead) - read
	 */
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fCreationTime = in.readInt();
		fMap = (HashMap<String, Object>) in.readObject();
	}
}
