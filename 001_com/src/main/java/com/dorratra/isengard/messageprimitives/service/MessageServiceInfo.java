package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * Describes one bound message service: the address it runs at, the registry name it is bound
 * under, and its properties. The serialized form is address, name, properties, in that order.
 */
public class MessageServiceInfo implements IConstructorExternalizable
{
	private final String fServiceName;
	private final Map fProperties;
	private final Address fAddress;
	
	public MessageServiceInfo(Address address, String serviceName, Map properties)
	{
		fAddress = address;
		fServiceName = serviceName;
		fProperties = properties;
	}
	
	/**
	 * Create a MessageServiceInfo from the input data in the order of:
	 * Address, Service Name, and Properties.
	 * @param in The input stream to read from.
	 */
	public MessageServiceInfo(ObjectInput in) throws ClassNotFoundException, IOException
	{
		// Fields are read in the exact order writeExternal writes them. Changing either method
		// alone breaks the stream format.
		fAddress = (Address)in.readObject();
		fServiceName = in.readUTF();
		fProperties = (Map)in.readObject();
	}
	
	/**
	 * Get the path to the bound service.
	 * @return The path to the bound service.
	 */
	public String getServiceName()
	{
		return fServiceName;
	}
	
	/**
	 * Get the address where the service is running.
	 * @return The address where the service is running.
	 */
	public Address getServiceAddress()
	{
		return fAddress;
	}
	
	/**
	 * Get the class of the service.
	 * @return The Class of the service.
	 */
	public Class getServiceClass() throws ClassNotFoundException
	{
		// Loads the service class from the name held in the "Interface" property, using the class
		// loader of this class.
		return Class.forName((String)fProperties.get("Interface"));
	}
	
	/**
	 * Get the property map for the bound service.
	 * @return The property map.
	 */
	public Map getProperties()
	{
		return fProperties;
	}
	
	/**
	 * Write the state of the object to the output stream.
	 * @param output The output stream to write.
	 */
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeObject(fAddress);
		// The name is written with writeUTF, so it must be non-null and its modified UTF-8 form at
		// most 65535 bytes.
		output.writeUTF(fServiceName);
		output.writeObject(fProperties);
	}

	/**
	 * Get a string representation of the object.
	 * @return A string representation of the object.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Service=").append(fServiceName).append(", ").append(fAddress);
		sb.append(", Properties=").append(fProperties);
		return sb.toString();
	}
	
	/**
	 * Compare two MessageServiceInfo objects.
	 * @param compareTo The MessageServiceInfo to compare against.
	 * @return true if the two MessageServiceInfo objects are equal.
	 */
	public boolean equals(Object compareTo)
	{
		if(this == compareTo)
			return true;
		
		if(compareTo instanceof MessageServiceInfo)
		{
			MessageServiceInfo msi = (MessageServiceInfo)compareTo;
		
			// The service name may be null here. Properties and address are compared directly and
			// must be non-null.
			if(((fServiceName == null)?(msi.fServiceName == null):fServiceName.equals(msi.fServiceName)) &&
				fProperties.equals(msi.fProperties) &&
				fAddress.equals(msi.fAddress))
			{		
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Get the hash code of the MessageServiceInfo.  This will be the hash code of the 
	 * service name.
	 * @return The hash code for the object.
	 */
	public int hashCode()
	{
		// Only the name is hashed, which agrees with equals because equal objects have equal
		// names. The name must be non-null.
		return fServiceName.hashCode();
	}
}
