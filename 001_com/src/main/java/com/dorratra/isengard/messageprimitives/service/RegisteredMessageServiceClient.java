/*
 * Connects a service client to a registered service by building the same
 * /service/<interface>[/name] path that the service side registers, reading that registry entry
 * and choosing one of its addresses. The constructor resolves the address once, and selectAddress
 * ranks the candidates by locality.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;
import java.util.Set;

class RegisteredMessageServiceClient<T> extends MessageServiceClient<T>
{
	public RegisteredMessageServiceClient(PostOffice po, Class<T> interfaceClass, String relativeServiceName) throws EntryNotFoundException, ConnectionException, IllegalServiceAccessException
	{
		super(po, interfaceClass, null);
		
		IRegistryService client = po.getRegistry();
		
		String absoluteServiceName = null;
		if(relativeServiceName != null)
		{
			Assertion.wilyAssert(relativeServiceName.charAt(0) != '/');
			absoluteServiceName = "/service/" + interfaceClass.getName() + "/" + relativeServiceName;
		}
		else
		{
			absoluteServiceName = "/service/" + interfaceClass.getName();
		}
		
		RegistryEntry entry;
		try
		{
			entry = client.getEntry(new DirectoryPath(absoluteServiceName));
		}
		catch(InvalidPathException ipe)
		{
			// A malformed path is reported as a missing entry, so callers handle a single
			// exception type.
			throw new EntryNotFoundException(ipe.getPath());
		}
		
		super.setServiceAddress(selectAddress(entry));
	}
	
	/**
	 * Starts from the first address in the set's iteration order. Each later address on this
	 * client's own post office wins at once and ends the scan. An address on the same hub replaces
	 * the current pick and the scan continues, so the last same-hub address seen is kept unless a
	 * same-office address appears.
	 */
	protected Address selectAddress(RegistryEntry entry)
	{
		Set<Address> addreses= entry.getAddresses();
		
		Address bestmatch= null;
		//Prefer Address that is on the same PostOffice
		//Then Prefer Address that is on the same PostOffice hub
		
		Iterator<Address> it = addreses.iterator();
		bestmatch = it.next();
		
		while (it.hasNext())
		{
			Address address = it.next();
			if (address.getPostOffice().equals(getAddress().getPostOffice()))
			{
				bestmatch = address;
				break;
			}
			else if (address.getPostOffice().postOfficeHubEquals(getAddress().getPostOffice().getHubName()))
			{
				bestmatch = address;
			}
		}
		return bestmatch;
	}
}
