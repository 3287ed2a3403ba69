package com.dorratra.isengard.registry;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * The registry: a directory of named entries, each holding addresses and properties, through
 * which services, sinks and streams are found by name (a service by its interface name under
 * "/service/"). It is the message service at mailbox 1 of the post office that owns it.
 */
public interface IRegistryService extends IMessageService {
	/**
	 * Binds the entry under the path, for the given post office: the entry goes away with it.
	 */
	public void addEntry(PostOfficeSpecifier postOffice, DirectoryPath path, RegistryEntry entry)
			throws ConnectionException, EntryAlreadyExistsException;

	public RegistryEntry getEntry(DirectoryPath path) throws ConnectionException, InvalidPathException, EntryNotFoundException;

	public void deleteEntry(DirectoryPath path) throws ConnectionException, InvalidPathException;

	/**
	 * @return the paths of the directories right below the path
	 */
	public String[] getSubDirectories(DirectoryPath path) throws ConnectionException, InvalidPathException;

	/**
	 * @param query a regular expression matched against the entries' paths
	 * @return the entries whose paths match
	 */
	public DirectoryPathAndEntry[] queryEntries(String query) throws ConnectionException, QuerySyntaxException;

	/**
	 * Sends the notification the entries whose paths match the query, and from then on every
	 * matching entry that is added, changed or removed.
	 */
	public void registerOngoingQuery(String query, AQueryNotification queryNotification)
			throws ConnectionException, QuerySyntaxException, EndpointNotFoundException;
}
