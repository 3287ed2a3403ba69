/*
 * A message sink that registers itself in the registry under /sink/<interface>[/path] as soon as
 * it is constructed and deletes that entry on close. RegisteredMessageSinkClient builds the same
 * path to find it.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

public class RegisteredMessageSink<T> extends MessageSink<T>
{
	private final String fServiceName;

	public RegisteredMessageSink(PostOffice po, Class<T> sinkInterface, String path, ISinkNotification controlChannel) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException                           
	{
		super(po,sinkInterface,controlChannel);
		// Interface com.x.IFeed with path "east" gives /sink/com.x.IFeed/east, while the other two
		// constructors use /sink/com.x.IFeed.
		fServiceName = "/sink/" + sinkInterface.getName() + "/" + path;
		// Registration runs only after the base constructor has built the sink, and a path that is
		// already taken makes the constructor throw EntryAlreadyExistsException.
		registerService();
	}
	
	public RegisteredMessageSink(PostOffice po, Class<T> sinkInterface, ISinkNotification controlChannel) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException                           
	{
		super(po,sinkInterface,controlChannel);
		fServiceName = "/sink/" + sinkInterface.getName();
		registerService();
	}
		
	public RegisteredMessageSink(PostOffice po, Class<T> sinkInterface) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException                           
	{
		super(po,sinkInterface);
		fServiceName = "/sink/" + sinkInterface.getName();
		registerService();
	}
 	
	private void registerService() throws EntryAlreadyExistsException, InvalidPathException, ConnectionException                           
	{
		RegistryEntry entry = new RegistryEntry();
		IRegistryService client = getPostOffice().getRegistry();
		entry.setAddress(getAddress());
		// The Interface property holds the sink interface's name, even though the registered
		// address belongs to the sink's IMessageSinkService.
		entry.setProperty("Interface", getSinkClass().getName());
		client.addEntry(getAddress().getPostOffice(), new DirectoryPath(fServiceName), entry);
	}
	
	public void close()
	{
		// The registry entry is removed before the base close so lookups stop finding the sink
		// before it is torn down; errors while deleting are ignored.
		unregisterService();
		super.close();
	}
	
	private void unregisterService()
	{
		try
		{
			IRegistryService client = getPostOffice().getRegistry();
			client.deleteEntry(new DirectoryPath(fServiceName));
		}
		catch(InvalidPathException | ConnectionException e)
		{		
		}
	}
	
	public String toString()
	{
		return fServiceName + " (" + getSinkClass().getName() + ")";
	}
}
