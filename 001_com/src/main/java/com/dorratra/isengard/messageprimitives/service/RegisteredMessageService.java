/*
 * Publishes a message service in the post office registry under a path built from its interface
 * and an optional location, and removes it again on close. registerMessageService applies a
 * registration's access groups, grouping flag and location, then calls registerService. That
 * method initializes the base service and then either adds a new registry entry or, when grouped,
 * adds this service's address to an existing entry so that several instances share one path. The
 * grouping flag and service name set at registration also decide how close unregisters, so
 * setGrouped must be called before registering.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.HashMap;
import java.util.Map;

public class RegisteredMessageService<T> extends MessageService<T>
{
	/**
	 * Absolute registry path, e.g. /service/com.x.IFoo/east; it stays null until registerService
	 * runs, and the ungrouped branch of unregisterService checks for that.
	 */
	private String fServiceName;
	/**
	 * When true, instances registered at the same path share one registry entry that holds several
	 * addresses.
	 */
	private boolean fGrouped;
	/**
	 * Passed to setProperties on an existing entry only when a grouped service joins it, and
	 * reported by getServiceInfo; addEntry stores only the Interface property.
	 */
	private Map fProperties = new HashMap();
	
	public RegisteredMessageService(PostOffice po)
	{
		super(po);
	}
	
	public void close()
	{
		try
		{
			// Any failure while unregistering is swallowed so that the base close still runs.
			unregisterService();		
		}
		catch(Exception e)
		{		
		}
		super.close();
	}
	
	public void setProperties(Map properties)
	{
		fProperties = properties;
	}
	
	public void setGrouped(boolean grouped)
	{
		fGrouped = grouped;
	}
	
	/**
	* Gets service info for this message service.
	* @return MessageServiceInfo
	*/
	public MessageServiceInfo getServiceInfo()
	{
		return new MessageServiceInfo(getAddress(),fServiceName,fProperties);
	}
	
	/**
	* Registers this message service under the default location for its interface.
	* @param callHandler
	*/
	public void registerService(Class<T> interfaceClass, IMessageService callHandler)
		throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface
	{
		try
		{
			registerService(interfaceClass,null, callHandler);
		}
		catch(InvalidPathException e)
		{
			// Can't happen with the case above
			throw new UnexpectedExceptionError(e);
		}
	}

	public void registerMessageService(MessageServiceRegistration<T> registration) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException
	{
		// A null group set means every group may access the service.
		if(registration.getSecurityGroups()==null)
			allowAllGroupsToAccess();
		else
			setGroupAccess(registration.getSecurityGroups());

		setGrouped(registration.isGrouped());
		
		String location = registration.getRelativeServiceName();
		
		if(registration.isPrependHubNameToRelativeServiceName())
		{
			// With hub "hubA", location "x" becomes "hubA/x", while a null or empty location
			// becomes just "hubA", giving /service/<interface>/hubA.
			location = getPostOffice().getPostOfficeHub().getHubName() + ((location != null && !location.isEmpty())?"/"+location:"");
		}
		
		if(location == null)
			registerService(registration.getInterfaceClass(), registration.getHandler());
		else
			registerService(registration.getInterfaceClass(), location, registration.getHandler());			
	}
	
	/**
	* Registers this message service.
	* @param callHandler
	*/
	// location will be used to create the
	// fully qualified name as follows : /service/interfaceName/location
	public void registerService(Class<T> interfaceClass, String location, IMessageService callHandler)
		throws EntryAlreadyExistsException, InvalidPathException, ConnectionException, InvalidIsengardInterface
	{
		// initialize runs before the registry is touched, so an interface rejected with
		// InvalidIsengardInterface leaves no entry behind.
		initialize(interfaceClass,callHandler);
		// getServiceName throws IllegalArgumentException when the location begins with '/'.
		fServiceName = getServiceName(interfaceClass,location);
		
		IRegistryService client = getPostOffice().getRegistry();
		
		if (fGrouped)
		{
			DirectoryPath path = new DirectoryPath(fServiceName);
			try
			{
				// Joins an existing entry by adding this address beside the others; if the path is
				// missing or invalid, a fresh entry is created instead.
				RegistryEntry entry = client.getEntry(path);
				entry.addAddress(getAddress());
				entry.setProperties(fProperties);
			}
			catch (EntryNotFoundException | InvalidPathException e) 
			{
				addEntry(client);				
			}
		}
		else
		{
			addEntry(client);
		}
	}

	/**
	 * Creates an entry holding only this address and the interface name under "Interface", the key
	 * that MessageServiceInfo.getServiceClass loads by name; EntryAlreadyExistsException
	 * propagates to the caller.
	 */
	private void addEntry(IRegistryService client) throws EntryAlreadyExistsException, ConnectionException
	{
		RegistryEntry entry = new RegistryEntry();
		entry.setAddress(getAddress());
		entry.setProperty("Interface", getServiceInterface().getName());
		client.addEntry(getAddress().getPostOffice(), new DirectoryPath(fServiceName), entry);
	}
	
	/**
	* Unregisters service completely from the registry.
	*/
	private void unregisterService() throws ConnectionException
	{
		IRegistryService client = getPostOffice().getRegistry();
		
		if (fGrouped)
		{
			DirectoryPath path = new DirectoryPath(fServiceName);
			
			try {
				RegistryEntry entry = client.getEntry(path);
				entry.removeAddress(getAddress());
				// The shared entry is deleted only when the last address has left it.
				if (entry.getAddresses().isEmpty()) {
					client.deleteEntry(path);
				}				
			} catch (InvalidPathException | EntryNotFoundException e) {
				// Do nothing  A name may not be bound
			}
			

		}
		else
		{				
			try
			{
				// Skips deletion when registration never set a name.
				if (fServiceName != null) {
					client.deleteEntry(new DirectoryPath(fServiceName));
				}
			}
			catch(InvalidPathException e)
			{
				// Do nothing The name could not be bound
			}
		}
	}
	
	/**
	 * Returns a string representation of this object containing the service name.
	 * @return String
	 */
	public String toString()
	{
		return fServiceName+" ("+getServiceInterface().getName()+") Grouped:"+fGrouped;
	}
	
	/**
	 * Places a relative name under /service/ and drops one leading slash, so "/a" and "a" both
	 * give "/service/a"; an empty name makes charAt(0) throw StringIndexOutOfBoundsException.
	 */
	private static String prependDefaultServiceContext(String relativeServiceName)
	{
		String serviceName = null;
		if (relativeServiceName.charAt(0) == '/')
		{
			serviceName = "/service/" + relativeServiceName.substring(1);
		}
		else
		{
			serviceName = "/service/" + relativeServiceName;
		}
		return serviceName;
	}

	/**
	 * Interface com.x.IFoo with location "east" gives /service/com.x.IFoo/east, and a null
	 * location gives /service/com.x.IFoo; the client side builds the same path to find the
	 * service.
	 */
	public static String getServiceName(Class<?> interfaceClass, String location)
	{
		String serviceName = null;
		if (location != null)
		{
			if (location.charAt(0) == '/')
				throw new IllegalArgumentException("The location should not begin with the '/' character.");

			
			serviceName = prependDefaultServiceContext(interfaceClass.getName()+"/"+location);
		}
		else
		{
			serviceName = prependDefaultServiceContext(interfaceClass.getName());
		}
		
		return serviceName;
	}
}
