/*
 * The server's stand-in: the construct state services of the server (not in this repo), which keep the server's
 * constructs of one kind (domains, dashboards, management modules, alerts ...) and tell the consoles of each change.
 * It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.BundledTrackedConstruct;
import com.dorratra.introscope.spec.server.beans.ConstructNotification;
import com.dorratra.introscope.spec.server.beans.DomainAwareTrackedConstruct;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructNotification;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The constructs of one kind, in memory, by their IDs. The service's interface (an IConstructStateService) is
 * answered by a proxy: the methods of IConstructStateService from the constructs kept here, the interface's own
 * methods by the methods of the same signature of an object given for them (none: they are not served). A console
 * follows the constructs through executeAsyncConstructsQuery: the matching ones, rewindComplete(), then each
 * construct created, changed or destroyed.
 */
final class ConstructStateService implements InvocationHandler {

	/**
	 * Makes a construct of the kind from its new serial number and descriptor.
	 */
	interface ConstructFactory {
		IConstruct make(long serialNumber, IDescriptor descriptor) throws Exception;
	}

	/**
	 * @return a factory of constructs in the super domain, of the ID class that the service interface names
	 */
	static ConstructFactory inSuperDomain(Class<?> serviceInterface) {
		Class<?> idClass = (Class<?>) ((ParameterizedType) serviceInterface.getGenericInterfaces()[0]).getActualTypeArguments()[0];
		return (serialNumber, descriptor) -> inSuperDomain((AESEConstructID) idClass.getConstructor(long.class).newInstance(serialNumber),
				descriptor);
	}

	/**
	 * @return the construct in the super domain; one of a management module (a bundled descriptor) is owned by its module
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static IConstruct inSuperDomain(AESEConstructID id, IDescriptor descriptor) {
		if (descriptor instanceof IBundledDescriptor) {
			return new BundledTrackedConstruct(id, (IBundledDescriptor) descriptor, true, true, AgentService.kSuperDomain,
					((IBundledDescriptor) descriptor).getModuleID());
		}
		return new DomainAwareTrackedConstruct<AESEConstructID, IDescriptor>(id, descriptor, true, true, AgentService.kSuperDomain);
	}

	private static final AtomicLong sSerialNumbers = new AtomicLong(1);

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final PrintStream fOut;
	private final ItemType fItemType;
	private final ConstructFactory fFactory;
	private final Object fOwnMethods;
	private final Map<AESEConstructID, IConstruct> fConstructs = new LinkedHashMap<AESEConstructID, IConstruct>();
	private final List<Query> fQueries = new ArrayList<Query>();

	/**
	 * @param itemType the kind's item type
	 * @param factory makes its constructs
	 * @param ownMethods answers the service interface's own methods, or null
	 */
	ConstructStateService(PostOffice po, SessionManagerService sessions, PrintStream out, ItemType itemType,
			ConstructFactory factory, Object ownMethods) {
		fPostOffice = po;
		fSessions = sessions;
		fOut = out;
		fItemType = itemType;
		fFactory = factory;
		fOwnMethods = ownMethods;
	}

	/**
	 * @return the service of the interface
	 */
	<T extends IMessageService> IMessageService asService(Class<T> serviceInterface) {
		return (IMessageService) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, this);
	}

	/**
	 * Keeps a construct the server starts with.
	 */
	synchronized IConstruct add(IDescriptor descriptor) throws Exception {
		IConstruct construct = fFactory.make(sSerialNumbers.getAndIncrement(), descriptor);
		fConstructs.put(construct.getConstructID(), construct);
		return construct;
	}

	synchronized Collection<IConstruct> getConstructs() {
		return new ArrayList<IConstruct>(fConstructs.values());
	}

	/**
	 * Keeps a copy (the safe clone) of each construct of the module, owned by the copy, and tells the open queries
	 * (IBundleService.cloneModule).
	 */
	@SuppressWarnings("rawtypes")
	void copyModule(ESEModuleID module, ESEModuleID copy) throws Exception {
		for (IConstruct construct : getConstructs()) {
			if (construct.getESEDescriptor() instanceof IBundledDescriptor
					&& module.equals(((IBundledDescriptor) construct.getESEDescriptor()).getModuleID())) {
				created(add(((IBundledDescriptor) construct.getESEDescriptor()).generateSafeClone(copy)));
			}
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() != IConstructStateService.class) {
			// Object's methods and the interface's own
			return PartialService.invoke(this, fOwnMethods, method, args);
		}
		switch (method.getName()) {
		case "getPrimaryItemType":
			return fItemType;
		case "getConstructByID":
			fSessions.getSession((SessionToken) args[0]);
			return getConstructByID((AESEConstructID) args[1]);
		case "getConstructs":
			fSessions.getSession((SessionToken) args[0]);
			return getConstructs();
		case "getMatchingConstructs":
			fSessions.getSession((SessionToken) args[0]);
			Map<AESEConstructID, IConstruct> matching = new LinkedHashMap<AESEConstructID, IConstruct>();
			for (IConstruct construct : match((IConstructSpecifier) args[1])) {
				matching.put(construct.getConstructID(), construct);
			}
			return matching;
		case "createNewConstruct":
			fSessions.getSession((SessionToken) args[0]);
			return created(add((IDescriptor) args[1]));
		case "changeConstructDescriptor":
			fSessions.getSession((SessionToken) args[0]);
			return changed((AESEConstructID) args[1], (IDescriptor) args[3]);
		case "destroyConstruct":
			fSessions.getSession((SessionToken) args[0]);
			destroyed((AESEConstructID) args[1]);
			return null;
		case "executeAsyncConstructsQuery":
			fSessions.getSession((SessionToken) args[0]);
			query((IConstructSpecifier) args[1], (ConstructNotification) args[2]);
			return null;
		default:
			throw new UnsupportedOperationException("The server stand-in does not serve " + method);
		}
	}

	private synchronized IConstruct getConstructByID(AESEConstructID id) throws Exception {
		IConstruct construct = fConstructs.get(id);
		if (construct == null) {
			throw new com.dorratra.introscope.spec.server.ConstructNotFoundException();
		}
		return construct;
	}

	private synchronized List<IConstruct> match(IConstructSpecifier specifier) {
		List<IConstruct> matching = new ArrayList<IConstruct>();
		for (IConstruct construct : fConstructs.values()) {
			if (specifier == null || specifier.matchesTrackedConstruct(construct)) {
				matching.add(construct);
			}
		}
		return matching;
	}

	IConstruct created(IConstruct construct) {
		fOut.println("Construct created: " + construct.getConstructID() + " " + construct.getESEDescriptor());
		tell(construct, query -> query.fConnector.getInterface().constructsAdded(new ArrayList<IConstruct>(Collections.singleton(construct))));
		return construct;
	}

	private IConstruct changed(AESEConstructID id, IDescriptor descriptor) throws Exception {
		IConstruct construct;
		synchronized (this) {
			getConstructByID(id);
			construct = fFactory.make(id.getSerialNumber(), descriptor);
			fConstructs.put(id, construct);
		}
		fOut.println("Construct changed: " + id + " " + descriptor);
		IConstruct current = construct;
		tell(construct, query -> query.fConnector.getInterface().constructChanged(current));
		return construct;
	}

	private void destroyed(AESEConstructID id) throws Exception {
		IConstruct construct;
		synchronized (this) {
			construct = getConstructByID(id);
			fConstructs.remove(id);
		}
		fOut.println("Construct destroyed: " + id);
		tell(construct, query -> query.fConnector.getInterface().constructsRemoved(new ArrayList<AESEConstructID>(Collections.singleton(id))));
	}

	@SuppressWarnings("unchecked")
	private void query(IConstructSpecifier specifier, ConstructNotification notification) throws ConnectionException,
			EndpointNotFoundException {
		Query query = new Query(specifier, new CallbackConnector<IConstructNotification>(fPostOffice, notification,
				IConstructNotification.class));
		List<IConstruct> matching;
		synchronized (this) {
			matching = match(specifier);
			fQueries.add(query);
		}
		query.fConnector.getInterface().constructsAdded(matching);
		query.fConnector.getInterface().rewindComplete();
	}

	/**
	 * Tells the open queries that match the construct.
	 */
	private void tell(IConstruct construct, QueryCall call) {
		List<Query> queries;
		synchronized (this) {
			for (Iterator<Query> open = fQueries.iterator(); open.hasNext();) {
				if (open.next().fConnector.isClosed()) {
					open.remove();
				}
			}
			queries = new ArrayList<Query>(fQueries);
		}
		for (Query query : queries) {
			if (query.fSpecifier == null || query.fSpecifier.matchesTrackedConstruct(construct)) {
				try {
					call.call(query);
				} catch (ConnectionException e) {
					query.fConnector.close();
				}
			}
		}
	}

	private interface QueryCall {
		void call(Query query) throws ConnectionException;
	}

	/**
	 * A console's query: what it follows and the pipe to its notification.
	 */
	private static final class Query {
		private final IConstructSpecifier fSpecifier;
		private final CallbackConnector<IConstructNotification> fConnector;

		private Query(IConstructSpecifier specifier, CallbackConnector<IConstructNotification> connector) {
			fSpecifier = specifier;
			fConnector = connector;
		}
	}
}
