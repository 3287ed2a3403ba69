package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * This is a cached view of the data in the real registry.
 * Entry lookups are answered from the cache when possible; other
 * calls are forwarded to the real registry.
 * </p>
 */

public class ClonedRegistry extends MessageService<IRegistryService> implements IRegistryService {

	/**
	 * Direct access to the real registry.
	 */
	private IRegistryService fRegistry;

	/**
	 * A cache of the data within the registry.
	 */
	private HashMap fRegistryCache;

	/**
	 * A message that is thrown if the connection to the real registry
	 * fails.
	 */
	private final String fRealRegistryTransportDownMessage;

	/**
	 * Set when connection to the registry is lost.
	 */
	private volatile boolean fRealRegistryTransportDown = false;

	/**
	 * Creates a cloned registry that will listen to an existing registry
	 * Message Service.
	 */
	public ClonedRegistry( PostOffice po, Address realRegistry ) throws MailboxInUseException {
		super( po, 1 );

		try {
			// Registers this object as the IRegistryService handler. IRegistryService is a fixed
			// interface, so an InvalidIsengardInterface is treated as an unexpected error.
			initialize( IRegistryService.class, this );
		}
		catch( InvalidIsengardInterface e ) {
			throw new UnexpectedExceptionError( e );
		}

		// Built once and reused by every call that fails while the transport is down.
		fRealRegistryTransportDownMessage = MessageFormat.format( "Transport for the registry service at address: {0} is down", new Object[] {
				realRegistry
		} );

		fRegistry = MessageServiceFactory.getService( po, IRegistryService.class, realRegistry );
		// The map must exist before cloneRegistry, because RegistryClone keeps this same instance
		// and updates it.
		fRegistryCache = new HashMap();
		cloneRegistry();
		allowAllGroupsToAccess();
	}

	/**
	 * Registers an ongoing query for all registry entries so that the
	 * local cache follows the real registry.
	 */
	private void cloneRegistry() {
		AQueryNotification clone = new RegistryClone( getPostOffice(), fRegistryCache );

		try {
			// ".*" matches every entry, so the whole registry is mirrored. If registration fails,
			// the cache stays empty and getEntry falls through to the real registry on every call.
			fRegistry.registerOngoingQuery( ".*", clone );
		}
		catch( Exception e ) {
			// Can't do anything about it right now.
		}
	}

	/* ******************************************************************
	 *  				   PUBLIC METHODS                                 *
	 * *******************************************************************
	 */

	/**
	 * @see IRegistryService#queryEntries(String)
	 */
	public DirectoryPathAndEntry[] queryEntries( String query ) throws ConnectionException, QuerySyntaxException {
		// Only getEntry is answered from the cache. Queries always go to the real registry.
		if( !fRealRegistryTransportDown ) {
			return fRegistry.queryEntries( query );
		}
		else {
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * @see IRegistryService#registerOngoingQuery(String, AQueryNotification)
	 */
	public void registerOngoingQuery( String query, AQueryNotification queryNotification ) throws ConnectionException, QuerySyntaxException,
	                                                                                       EndpointNotFoundException {
		if( !fRealRegistryTransportDown ) {
			fRegistry.registerOngoingQuery( query, queryNotification );

			return;
		}
		else {
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * @see IRegistryService#addEntry(PostOfficeSpecifier, DirectoryPath, RegistryEntry)
	 */
	public void addEntry( PostOfficeSpecifier postOffice, DirectoryPath dir, RegistryEntry entry ) throws ConnectionException, EntryAlreadyExistsException {
		if( !fRealRegistryTransportDown ) {
			fRegistry.addEntry( postOffice, dir, entry );

			return;
		}
		else {
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * @see IRegistryService#getEntry(DirectoryPath)
	 */
	public RegistryEntry getEntry( DirectoryPath path ) throws ConnectionException, InvalidPathException, EntryNotFoundException {
		// RegistryClone locks on the same map while updating it. The lock is released before the
		// remote call below.
		synchronized( fRegistryCache ) {
			RegistryEntry entry = ( RegistryEntry ) fRegistryCache.get( path.getPathString() );

			// A cache miss falls back to the real registry. That result is not stored in the
			// cache, which fills only from query notifications.
			if( entry != null ) {
				return entry;
			}
		}

		// While the transport is down, cached entries are still returned and only misses throw.
		if( !fRealRegistryTransportDown ) {
			return fRegistry.getEntry( path );
		}
		else {
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * @see IRegistryService#deleteEntry(DirectoryPath)
	 */
	public void deleteEntry( DirectoryPath path ) throws ConnectionException, InvalidPathException {
		// The entry is removed from the cache even when the transport is down and the exception
		// below follows.
		synchronized( fRegistryCache ) {
			fRegistryCache.remove( path.getPathString() );
		}

		if( !fRealRegistryTransportDown ) {
			fRegistry.deleteEntry( path );

			return;
		}
		else {
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * @see IRegistryService#getSubDirectories(DirectoryPath)
	 */
	public String[] getSubDirectories( DirectoryPath path ) throws ConnectionException, InvalidPathException {
		if( !fRealRegistryTransportDown ) {
			return fRegistry.getSubDirectories( path );
		}
		else {
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * Marks the transport to the real registry as down.  From then on,
	 * calls that need the real registry throw a ConnectionException.
	 */
	public void setRealRegistryTransportDown() {
		// Nothing in this class clears this flag again.
		fRealRegistryTransportDown = true;
	}

	/**
	 * A static nested class, so it holds no reference to the ClonedRegistry and shares only the
	 * cache map.
	 */
	private static class RegistryClone extends AQueryNotification {
		private static final long serialVersionUID = -8217805732943434375L;

		private HashMap fRegistryCache;

		public RegistryClone() {
		}

		public RegistryClone( PostOffice po, HashMap registryCache ) {
			super( po );
			fRegistryCache = registryCache;
		}

		/**
		 * @see AQueryNotification#dataAdded(Collection)
		 */
		public void dataAdded( Collection dataset ) throws ConnectionException {
			synchronized( fRegistryCache ) {
				Iterator iter = dataset.iterator();

				while( iter.hasNext() ) {
					DirectoryPathAndEntry entry = ( DirectoryPathAndEntry ) iter.next();
					String path = entry.getPath().getPathString();
					// The key is the path string, the same key getEntry and deleteEntry use.
					fRegistryCache.put( path, entry.getEntry() );
				}
			}
		}

		/**
		 * @see AQueryNotification#dataRemoved(Collection)
		 */
		public void dataRemoved( Collection dataset ) throws ConnectionException {
			synchronized( fRegistryCache ) {
				Iterator iter = dataset.iterator();

				while( iter.hasNext() ) {
					DirectoryPathAndEntry entry = ( DirectoryPathAndEntry ) iter.next();
					String path = entry.getPath().getPathString();
					fRegistryCache.remove( path );
				}
			}
		}

		/**
		 * @see AQueryNotification#dataChanged(Collection)
		 */
		public void dataChanged( Collection dataset ) throws ConnectionException {
			// A change is handled as an add, because put replaces any existing value for the path.
			dataAdded( dataset );
		}

		/**
		 * @see AQueryNotification#initialMatchesFinished()
		 */
		public void initialMatchesFinished() throws ConnectionException {
			// Don't care.
		}

		/**
		 * @see AQueryNotification#noticeException(Exception)
		 */
		public void noticeException( Exception e ) throws ConnectionException {
			// Ignored.
		}
	}
}
