package com.dorratra.isengard.messageprimitives.synchronizer;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * The registered MessageSynchronizer is simply a MessageSynchronizer that
 * registers itself in the isengard registry as a named MessageStream. This
 * allows MessagePipes to connect to the synchronizer at a later time.
 * 
 */
public class RegisteredMessageSynchronizer<T> extends MessageSynchronizer<T> {
	/** The name we are registered our selves under */
	private final String fServiceName;

	/**
	 * Instantiates the new MessageSynchronizer and also registers the
	 * synchronizer with the registry. This allows people the ability to find
	 * this service at a later point in time, instead of requiring them to
	 * directly access this instance of the synchronizer.
	 * 
	 * @param po
	 *            The post office used to register the new address created by
	 *            the synchronizer.
	 * @param intefaceName
	 *            The interface of the subscribers of this service.
	 * @param name
	 *            The name to register this synchronizer under
	 * @throws EntryAlreadyExistsException
	 *             Thrown if another service exists with the same name as the
	 *             one we are registering
	 * @throws InvalidIsengardInterface
	 *             Thrown if the interface named isn't a valid interface.
	 * @throws ConnectionException
	 *             Thrown if we cannot connect to the registry service to
	 *             register this service.
	 */
	public RegisteredMessageSynchronizer(PostOffice po, Class<T> intefaceName, String name) throws EntryAlreadyExistsException, InvalidIsengardInterface,
			ConnectionException {
		super(po, intefaceName);
		// The name is appended as given, so it needs its own leading separator: "/alerts"
		// registers as "/stream/alerts", while "alerts" gives "/streamalerts".
		fServiceName = "/stream" + name;
		// Registration runs only after super has built the stream and sink. If it throws, this
		// constructor does not close them.
		registerService();
	}

	/**
	 * Closes this service and unregisters it from the registry.
	 * 
	 * 
	 */
	public void close() {
		// The registry entry is removed before the stream closes, so new lookups stop finding an
		// address that is about to close.
		unregisterService();
		super.close();
	}

	/**
	 * Registers the internal sink with the registry
	 * 
	 */
	private void registerService() throws EntryAlreadyExistsException, ConnectionException {
		IRegistryService client = getPostOffice().getRegistry();
		RegistryEntry entry = new RegistryEntry();
		// A lookup by name resolves to getAddress() of this synchronizer.
		entry.setAddress(getAddress());
		client.addEntry(getPostOffice().getSpecifier(), new DirectoryPath(fServiceName), entry);
	}

	/**
	 * Removes the entry from the registry.
	 * 
	 */
	private void unregisterService() {
		IRegistryService client;
		try {
			client = getPostOffice().getRegistry();
			// Both failures are ignored, so close() always goes on to close the stream, even when
			// the registry cannot be reached or the path is rejected.
			client.deleteEntry(new DirectoryPath(fServiceName));
		} catch (InvalidPathException e) {
			// Eat this exception
		} catch (ConnectionException e) {
			// Eat this exception
		}
	}
}
