/*
 * The server's stand-in: the registry that the server (not in this repo) holds for all hubs. It is no part of the
 * product.
 */
package com.dorratra.standin.server;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.IQueryMatch;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.registry.RegistryServiceLocal;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The registry at mailbox 1 of the stand-in's main post office, which makes its hub announce it to every hub that
 * joins. The entries are kept in a RegistryServiceLocal tree; each is bound to the post office that added it and
 * goes away with it.
 */
final class StandInRegistry extends MessageService<IRegistryService> implements IRegistryService, IPostOfficeNotification {

	private final RegistryServiceLocal fEntries = new RegistryServiceLocal();

	/** the post office each entry is bound to, by path **/
	private final Map<String, PostOfficeSpecifier> fOwners = new HashMap<String, PostOfficeSpecifier>();

	private final List<OngoingQuery> fQueries = new ArrayList<OngoingQuery>();

	StandInRegistry(PostOffice po) throws MailboxInUseException, InvalidIsengardInterface {
		super(po, 1);
		initialize(IRegistryService.class, this);
		allowAllGroupsToAccess();
		setIsSystemService(true);
		receivePostOfficeNotification(this);
	}

	public synchronized void addEntry(PostOfficeSpecifier postOffice, DirectoryPath path, RegistryEntry entry)
			throws EntryAlreadyExistsException {
		entry.setPostOffice(postOffice);
		fEntries.addEntry(path, entry);
		fOwners.put(path.getPathString(), postOffice);
		notifyQueries(path, entry, true);
	}

	public synchronized RegistryEntry getEntry(DirectoryPath path) throws InvalidPathException, EntryNotFoundException {
		return fEntries.getEntry(path);
	}

	public synchronized void deleteEntry(DirectoryPath path) throws InvalidPathException {
		RegistryEntry entry;
		try {
			entry = fEntries.getEntry(path);
		} catch (EntryNotFoundException e) {
			entry = null;
		}
		fEntries.deleteEntry(path);
		fOwners.remove(path.getPathString());
		if (entry != null) {
			notifyQueries(path, entry, false);
		}
	}

	public synchronized String[] getSubDirectories(DirectoryPath path) throws InvalidPathException {
		return fEntries.getSubDirectories(path);
	}

	public synchronized DirectoryPathAndEntry[] queryEntries(String query) throws QuerySyntaxException {
		Pattern pattern;
		try {
			pattern = Pattern.compile(query);
		} catch (PatternSyntaxException e) {
			throw new QuerySyntaxException(e.getMessage());
		}
		List<DirectoryPathAndEntry> matches = new ArrayList<DirectoryPathAndEntry>();
		for (String path : fOwners.keySet()) {
			if (pattern.matcher(path).matches()) {
				try {
					matches.add(new DirectoryPathAndEntry(new DirectoryPath(path), getEntry(new DirectoryPath(path))));
				} catch (InvalidPathException | EntryNotFoundException e) {
					// bound under a path that the tree no longer holds
				}
			}
		}
		return matches.toArray(new DirectoryPathAndEntry[0]);
	}

	/**
	 * Follows the entries whose paths the query matches for a client (the workstations' clients clone the registry
	 * so): the entries it matches now, initialMatchesFinished(), then each entry added or deleted. A query ends
	 * when its client's pipe closes.
	 */
	public synchronized void registerOngoingQuery(String query, AQueryNotification queryNotification)
			throws QuerySyntaxException, EndpointNotFoundException {
		DirectoryPathAndEntry[] matches = queryEntries(query);
		OngoingQuery ongoing = new OngoingQuery(Pattern.compile(query), new CallbackConnector<IQueryMatch>(getPostOffice(),
				queryNotification.getCallback(), IQueryMatch.class));
		fQueries.add(ongoing);
		try {
			ongoing.fConnector.getInterface().dataAdded(new ArrayList<DirectoryPathAndEntry>(Arrays.asList(matches)));
			ongoing.fConnector.getInterface().initialMatchesFinished();
		} catch (ConnectionException e) {
			fQueries.remove(ongoing);
		}
	}

	/**
	 * Tells the ongoing queries that match the path of the entry added or deleted.
	 */
	private void notifyQueries(DirectoryPath path, RegistryEntry entry, boolean added) {
		for (Iterator<OngoingQuery> queries = fQueries.iterator(); queries.hasNext();) {
			OngoingQuery query = queries.next();
			if (query.fConnector.isClosed()) {
				queries.remove();
			} else if (query.fPattern.matcher(path.getPathString()).matches()) {
				List<DirectoryPathAndEntry> data = new ArrayList<DirectoryPathAndEntry>();
				data.add(new DirectoryPathAndEntry(path, entry));
				try {
					if (added) {
						query.fConnector.getInterface().dataAdded(data);
					} else {
						query.fConnector.getInterface().dataRemoved(data);
					}
				} catch (ConnectionException e) {
					queries.remove();
				}
			}
		}
	}

	public void postOfficeAdded(PostOfficeSpecifier postOffice) {
	}

	public synchronized void postOfficeRemoved(PostOfficeSpecifier postOffice) {
		for (String path : new ArrayList<String>(fOwners.keySet())) {
			if (postOffice.equals(fOwners.get(path))) {
				try {
					deleteEntry(new DirectoryPath(path));
				} catch (InvalidPathException e) {
					fOwners.remove(path);
				}
			}
		}
	}

	/**
	 * A client's ongoing query: its pattern and the pipe to its notification.
	 */
	private static final class OngoingQuery {
		private final Pattern fPattern;
		private final CallbackConnector<IQueryMatch> fConnector;

		private OngoingQuery(Pattern pattern, CallbackConnector<IQueryMatch> connector) {
			fPattern = pattern;
			fConnector = connector;
		}
	}
}
