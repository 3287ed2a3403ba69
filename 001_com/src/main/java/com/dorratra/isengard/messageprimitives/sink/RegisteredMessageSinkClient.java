/*
 * Publisher-side client that finds a sink's address in the registry at /sink/<interface> or
 * /sink/<interface>/<path>, the same naming RegisteredMessageSink registers under, before
 * startPublishing is called.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

public class RegisteredMessageSinkClient<T> extends MessageSinkClient<T> 
{
	public RegisteredMessageSinkClient(PostOffice po, Class<T> clazz, String path) throws EntryNotFoundException, ConnectionException 
	{
		// The base is built with no address, which is filled in after the lookup below.
		super(po, clazz, null);

		IRegistryService client = po.getRegistry();
		
		String registryLocation = "/sink/" + clazz.getName() + "/" + path;
		
		RegistryEntry entry;
		try
		{
			entry = client.getEntry(new DirectoryPath(registryLocation));
		}
		catch(InvalidPathException ipe)
		{
			// A malformed path is reported as EntryNotFoundException.
			throw new EntryNotFoundException(ipe.getPath());
		}
		// Takes the entry's getAddress value directly instead of choosing among getAddresses as
		// the service client does.
		super.setServiceAddress(entry.getAddress());
	}	
	
	public RegisteredMessageSinkClient(PostOffice po, Class<T> clazz) throws EntryNotFoundException, ConnectionException 
	{
		super(po, clazz, null);

		IRegistryService client = po.getRegistry();
		
		String registryLocation = "/sink/" + clazz.getName();
		
		RegistryEntry entry;
		try
		{
			entry = client.getEntry(new DirectoryPath(registryLocation));
		}
		catch(InvalidPathException ipe)
		{
			throw new EntryNotFoundException(ipe.getPath());
		}
		super.setServiceAddress(entry.getAddress());
	}
}
