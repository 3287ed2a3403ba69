/*
 * Tracks the constructs of one server-side type in the console, keeping a local object for each
 * and passing server changes on to it. Each instance adds itself to a static list shared by all
 * subclasses. When the subclass names a state service, each instance also registers a connection
 * listener. On every new session that listener asks the server for all constructs and blocks until
 * the notification callback reports the rewind done. The callback's added, removed, reset and
 * changed messages feed the inherited gizmo tracking, while create, change and destroy requests go
 * to the state service reached through the main post office.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructInUseException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.AConstructNotification;
import com.dorratra.introscope.spec.server.beans.ConstructNotification;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.MatchAllConstructsSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.Vector;

public abstract class AConstructTrackingConsoleManager<D extends IDescriptor> extends AGizmoTrackingManager
{
	/**
	 * Shared zero-length template passed to getAllThornhillGizmos; the cast in
	 * getAllThornhillConstructs needs the returned array to have the AThornhillConstruct[] runtime
	 * type.
	 */
	private static final AThornhillConstruct[] kEmptyThornhillConstructArray = new AThornhillConstruct[0];
	/**
	 * Registry of every instance of every subclass, filled by the constructor and read through
	 * getConsoleManagers, so lookForServerReferences can search across all construct types.
	 */
	private static ArrayList<AConstructTrackingConsoleManager> fConsoleManagers = new ArrayList<AConstructTrackingConsoleManager>();

	/**
	 * The instance is registered before initializeStateListener runs, and that method calls the
	 * abstract getStateServiceClass while subclass constructors have not yet run, so the subclass
	 * must answer it without relying on its own fields.
	 */
	protected <T extends EventListener> AConstructTrackingConsoleManager(ThornhillConsole console, String nameLocalizationKey, EventPumpManager eventPumpManager, int eventClassID, Class<T> listenerClass, String[] localizedPrimaryTypeNamesKeys, ItemType primaryItemType)
	{
		super(console, nameLocalizationKey, eventPumpManager, eventClassID, listenerClass, localizedPrimaryTypeNamesKeys, primaryItemType);
		fConsoleManagers.add(this);
		initializeStateListener();
	}

	/**
	 * Returning null turns off the session listener, and getConstructStateService then returns
	 * null; create, change and destroy call the service directly and so need a non-null class.
	 */
	protected abstract <T extends IConstructStateService> Class<T> getStateServiceClass();

	/**
	 * Value given to the AConnectionListener constructor; subclasses override it to change where
	 * this manager's listener is placed.
	 */
	protected int getConnectionListenerOrder()
	{
		return 100;
	}

	protected IConstructStateService getConstructStateService() throws ServerNotAvailableException
	{
		return getConstructStateService(getConsole().getAllManagersHandle().getNexusManager().getMainPO());
	}

	/**
	 * Looks the service up through MessageServiceFactory for the given post office; both
	 * connection and service lookup failures become ServerNotAvailableException, so callers handle
	 * a single server-down case.
	 */
	private IConstructStateService getConstructStateService(PostOffice po) throws ServerNotAvailableException
	{
		Class<IConstructStateService> stateServiceClass = getStateServiceClass();
		if (stateServiceClass == null)
		{
			return null;
		}
		try
		{
			return MessageServiceFactory.getService(po, stateServiceClass);
		}
		catch (ConnectionException e)
		{
			throw new ServerNotAvailableException(e);
		}
		catch (ServiceException e)
		{
			throw new ServerNotAvailableException(e);
		}
	}

	protected void initializeStateListener()
	{
		Class<IConstructStateService> stateServiceClass = getStateServiceClass();
		if (stateServiceClass == null)
		{
			return;
		}

		AConnectionListener listener = new AConnectionListener(getConnectionListenerOrder())
		{
			// Runs once per new session. The match-all query makes the server report every
			// construct to the callback, and block holds this thread until rewindComplete, so the
			// local set is complete before the listener returns. Failures are reported through
			// handleRemoteException rather than thrown.
			public void sessionCreated(PostOffice postOffice, SessionToken sessionToken)
			{
				try
				{
					IConstructStateService stateService = getConstructStateService(postOffice);
					ConstructNotificationCallback notification = new ConstructNotificationCallback();

					stateService.executeAsyncConstructsQuery(sessionToken, new MatchAllConstructsSpecifier(), new ConstructNotification(postOffice, notification));
					notification.block();
				}
				catch (ConnectionException e)
				{
					handleRemoteException(e);
				}
				catch (EndpointNotFoundException e)
				{
					handleRemoteException(e);
				}
				catch (IllegalSessionException e)
				{
					handleRemoteException(e);
				}
				catch (ServerNotAvailableException e)
				{
					handleRemoteException(e);
				}
			}

			@Override
			public String toString()
			{
				return ("Manager state connection listener " + getName());
			}
		};

		getNexusManager().addConnectionListener(listener);
	}

	@Override
	protected void noticeContainerRewindComplete()
	{
		super.noticeContainerRewindComplete();
	}

	/**
	 * Logs the full exception at verbose level and only its string form at error level.
	 */
	protected void handleRemoteException(Exception e)
	{
		getModuleFeedback().verbose(e);
		getModuleFeedback().error(e.toString());
	}

	protected PostOffice getMainPostOffice()
	{
		return getNexusManager().getMainPO();
	}

	@Deprecated
	public AESEConstructID createRemoteConstructOnServer(int itemType, D descriptor, int creationFlags) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException,
			ESEPermissionException
	{
		return createRemoteConstructOnServer(descriptor, creationFlags).getConstructID();
	}

	/**
	 * Asks the server to create the construct, then registers it locally at once. The returned
	 * object is therefore the same local construct that a concurrent server notification would
	 * register. Connection and session errors are logged at debug level and rethrown as
	 * ServerNotAvailableException.
	 */
	public AThornhillConstruct createRemoteConstructOnServer(D descriptor, int creationFlags) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException,
			ESEPermissionException
	{
		Assertion.wilyAssert(descriptor != null);
		try
		{
			IConstruct newConstruct = getConstructStateService().createNewConstruct(getSessionToken(), descriptor, creationFlags);
			return (AThornhillConstruct) noticeRemoteGizmoAvailable(newConstruct.getConstructID(), newConstruct.getESEDescriptor());
		}
		catch (ConnectionException e)
		{
			getModuleFeedback().debug(e);
			throw new ServerNotAvailableException(e);
		}
		catch (IllegalSessionException e)
		{
			getModuleFeedback().debug(e);
			throw new ServerNotAvailableException(e);
		}
	}

	/**
	 * Same as the two-argument form with creation flags 0, returning only the new construct's ID.
	 */
	public AESEConstructID createRemoteConstructOnServer(int itemType, D descriptor) throws ServerNotAvailableException, NameException, ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException,
			ESEPermissionException
	{
		return createRemoteConstructOnServer(descriptor, 0).getConstructID();
	}

	public AThornhillConstruct lookupThornhillConstruct(AESEConstructID key)
	{
		return (AThornhillConstruct) lookupThornhillGizmo(key);
	}

	public AThornhillConstruct lookupThornhillConstruct(String name)
	{
		return (AThornhillConstruct) lookupThornhillGizmo(name);
	}

	/**
	 * Turns a null lookup into ConstructNotFoundException carrying this manager's singular
	 * type-name key.
	 */
	public AThornhillConstruct findThornhillConstruct(AESEConstructID key) throws ConstructNotFoundException
	{
		AThornhillConstruct result = lookupThornhillConstruct(key);
		if (result == null)
		{
			throw new ConstructNotFoundException(getPrimaryTypeNameSingularLocalizationKey());
		}

		return result;
	}

	@SuppressWarnings("unused")
	public AThornhillConstruct findThornhillConstruct(String name) throws ConstructNotFoundException
	{
		AThornhillConstruct result = lookupThornhillConstruct(name);
		if (result == null)
		{
			throw new ConstructNotFoundException(MessageFormat.format(Messages.getString("AConstructTrackingConsoleManager.ElementNotFoundMessage_Log"), (name)), 
					new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", name));
		}

		return result;
	}

	public abstract boolean getDefaultInitialActivationState();

	public AThornhillConstruct[] getAllThornhillConstructs()
	{
		return (AThornhillConstruct[]) getAllThornhillGizmos(kEmptyThornhillConstructArray);
	}

	/**
	 * Filters a snapshot of the tracked constructs with the specifier's matchesTrackedConstruct;
	 * the result is an empty list when nothing matches.
	 */
	public Collection<AThornhillConstruct> getMatchingConstructs(IConstructSpecifier specifier)
	{
		AThornhillConstruct[] allTrackedItems = getAllThornhillConstructs();
		Collection<AThornhillConstruct> matchingItems = new ArrayList<AThornhillConstruct>();
		for (AThornhillConstruct construct : allTrackedItems)
		{
			if (specifier.matchesTrackedConstruct(construct))
			{
				matchingItems.add(construct);
			}
		}

		return matchingItems;
	}

	/**
	 * Sends both the previous and the new descriptor to the server and returns the server's
	 * construct; this method does not update the local construct itself.
	 */
	IConstruct changeDescriptor(AESEConstructID constructID, D previousDescriptor, D newDescriptor) throws ConstructNotFoundException, ConstructNotModifiableException, NameException, ESEDescriptorException, ServerNotAvailableException,
			ESEPermissionException
	{
		try
		{
			return getConstructStateService().changeConstructDescriptor(getSessionToken(), constructID, previousDescriptor, newDescriptor);
		}
		catch (ConnectionException e)
		{
			throw new ServerNotAvailableException(e);
		}
		catch (IllegalSessionException e)
		{
			throw new ServerNotAvailableException(e);
		}
	}

	/**
	 * Only asks the server to destroy the construct; local removal happens in constructsRemoved
	 * when the removal is reported.
	 */
	public void destroyConstructID(AESEConstructID constructID) throws ServerNotAvailableException, ConstructNotModifiableException, ConstructInUseException, ConstructNotFoundException, ESEPermissionException
	{
		try
		{
			getConstructStateService().destroyConstruct(getSessionToken(), constructID);
		}
		catch (ConnectionException e)
		{
			throw new ServerNotAvailableException(e);
		}
		catch (IllegalSessionException e)
		{
			throw new ServerNotAvailableException(e);
		}
	}

	/**
	 * Bridges the generic gizmo hook to the construct hook; the initial state is the descriptor,
	 * and its cast to D is unchecked, so a wrong type surfaces inside the subclass.
	 */
	@Override
	protected AThornhillGizmo allocateThornhillGizmo(AESEGizmoID gizmoID, Object initialState)
	{
		return allocateThornhillConstruct((AESEConstructID) gizmoID, (D) initialState);
	}

	protected abstract AThornhillConstruct allocateThornhillConstruct(AESEConstructID constructID, D descriptor);

	public IConstructEventListener createTypedConstructEventListener(IConstructEventListener listener)
	{
		return new ConstructEventHandler(listener);
	}

	@Override
	protected ThornhillGizmoEvent allocateTypedGizmoEvent(int eventID, AThornhillGizmo localGizmo)
	{
		return allocateTypedConstructEvent(eventID, (AThornhillConstruct) localGizmo);
	}

	@Override
	protected ThornhillGizmoEvent allocateTypedGizmoEvent(int eventID, AThornhillGizmo localGizmo, Object currentState, Object previousState)
	{
		return allocateTypedConstructEvent(eventID, (AThornhillConstruct) localGizmo, (D) currentState, (D) previousState);
	}

	@Override
	protected AThornhillGizmo noticeRemoteGizmoAvailable(AESEGizmoID newGizmoID, Object initialState)
	{
		// The server's reply and its notification of a new construct may arrive at once: lookup and registration
		// share one synchronized block, so the construct is registered once.
		synchronized (getManagerLock())
		{
			AThornhillGizmo gizmo = lookupThornhillGizmo(newGizmoID);
			if (lookupThornhillGizmo(newGizmoID) == null)
			{
				return super.noticeRemoteGizmoAvailable(newGizmoID, initialState);
			}

			// A construct already registered must carry an equal state; otherwise the local copy
			// and the server disagree and a RuntimeException is thrown. An equal state returns the
			// existing object.
			if (!initialState.equals(lookupThornhillGizmo(newGizmoID).getCurrentState()))
			{
				throw new RuntimeException(Messages.getString("AConstructTrackingConsoleManager.OutofSyncStateMessage_Log")); 
			}
			
			return gizmo;
		}
	}

	
	protected abstract ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct construct);
	

	protected abstract ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct construct, D currentDescriptor, D previousDescriptor);

	public abstract ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct construct, boolean effectivelyActive, boolean editable);

	public abstract ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct construct, boolean effectivelyActive, boolean previousEffectivelyActive, boolean editable, boolean previousEditable);

	
	/**
	 * Collects constructs from every registered manager whose references(referredTo) is true, in
	 * two passes: count, then copy into one array. Managers are visited from last registered to
	 * first. Example: with managers 0, 1 and 2 finding 2, 0 and 1 constructs, the total is 3,
	 * manager 2's construct goes to index 0 and manager 0's two go to indexes 1 and 2. Returns an
	 * empty array when none are found.
	 */
	public  AThornhillConstruct[]  lookForServerReferences( AThornhillConstruct referredTo )
		{
		AConstructTrackingConsoleManager[]	consoleManagers =  getConsoleManagers();

			/*
			Each console manager finds references.  We make an array to hold them and
			increment a total count through the find loop.
			*/
		AThornhillConstruct	partialArrayList[][] = new AThornhillConstruct[ consoleManagers.length ][];
		int			totalElementCount = 0;
			for( int x = consoleManagers.length - 1; x >= 0; x--)
			{
				partialArrayList[ x ] = consoleManagers[ x ].findReferencingConstructs( referredTo );
				totalElementCount += partialArrayList[ x ].length;
			}
			
			/*
				Allocate an array big enough to hold the total find count; loop again and
				copy to that array.
			*/
		AThornhillConstruct	resultArray[] = new AThornhillConstruct[ totalElementCount ];
			if (totalElementCount != 0)
			{
			int	startIndex = 0;
			
				for( int x = consoleManagers.length - 1; x >= 0; x--)
				{
					System.arraycopy(partialArrayList[ x ], 0, resultArray, startIndex, partialArrayList[ x ].length);
					startIndex += partialArrayList[ x ].length;
				}
				return( resultArray );
			}
			return( resultArray );
		}
	
	
	/**
	 * One callback per session query. Its latch is released by rewindComplete and lets
	 * sessionCreated wait for the initial load.
	 */
	private class ConstructNotificationCallback extends AConstructNotification<AESEConstructID, IConstruct>
	{
		private final Latch fLatch = new Latch();
		private volatile boolean fDone = false;

		@SuppressWarnings("unchecked")
		public void constructsAdded(Collection<IConstruct> constructs)
		{
			// For each construct: register it or reuse the existing one, fire a state change with
			// no previous state, then mark that construct's rewind complete.
			for (IConstruct construct : constructs)
			{
				AThornhillGizmo gizmo = noticeRemoteGizmoAvailable(construct.getConstructID(), construct.getESEDescriptor());
				gizmo.noticeRemoteStateChanged(gizmo.getCurrentState(), null);
				noticeRemoteGizmoRewindComplete(gizmo.getESEGizmoID());
			}
		}

		public void block()
		{
			// If interrupted while waiting, the exception is logged at debug level and the method
			// returns without the rewind having finished.
			if (!fDone)
			{
				try
				{
					fLatch.acquire();
				}
				catch (InterruptedException e)
				{
					getModuleFeedback().debug(e);
				}
			}
		}

		@SuppressWarnings("unchecked")
		public void constructsRemoved(Collection<AESEConstructID> constructIDs)
		{
			// IDs not tracked locally are skipped, so a removal for an unknown construct fires
			// nothing.
			for (AESEConstructID constructID : constructIDs)
			{
				AThornhillConstruct construct = lookupThornhillConstruct(constructID);
				if (construct != null)
				{
					noticeRemoteGizmoDisappearance(constructID);
				}
			}
		}

		/**
		 * A reset for an untracked construct is ignored.
		 */
		public void constructReset(IConstruct currentConstruct)
		{
			try
			{
				AThornhillConstruct construct = findThornhillConstruct(currentConstruct.getConstructID());
				construct.noticeRemoteGizmoReset();
			}
			catch (ConstructNotFoundException e)
			{
			}
		}

		@SuppressWarnings("unchecked")
		public void constructChanged(IConstruct currentConstruct)
		{
			try
			{
				AThornhillConstruct construct = findThornhillConstruct(currentConstruct.getConstructID());

				if (!construct.getESEDescriptor().equals(currentConstruct.getESEDescriptor()))
				{
					construct.noticeRemoteStateChanged(currentConstruct.getESEDescriptor(), construct.getESEDescriptor());
				}
				if (construct.isEffectivelyActive() != currentConstruct.isEffectivelyActive())
				{
					construct.noticeEffectiveActivationChanged(currentConstruct.isEffectivelyActive(), construct.isEffectivelyActive());
				}
				if (construct.isEditable() != currentConstruct.isEditable())
				{
					construct.noticeEditableStateChanged(currentConstruct.isEditable(), construct.isEditable());
				}
			}
			catch (ConstructNotFoundException e)
			{
			}
		}

		@SuppressWarnings("unchecked")
		public void rewindComplete()
		{
			noticeContainerRewindComplete();
			fLatch.release();
		}
	}
		
	/**
	 * Scans only this manager's constructs with references(referredTo) and returns them in
	 * tracking order, or an empty array when none match.
	 */
	public AThornhillConstruct[]	findReferencingConstructs( AThornhillConstruct referredTo)
	{
	Vector<AThornhillConstruct>	bag = new Vector<AThornhillConstruct>();
	AThornhillConstruct		trackedConstructs[] = this.getAllThornhillConstructs();

		for( int index = 0; index < trackedConstructs.length; index++)
		{
			if (trackedConstructs[ index ].references(referredTo))
			{
				bag.addElement( trackedConstructs[ index ] );
			}
		}
	AThornhillConstruct		result[] = new AThornhillConstruct[ bag.size() ];
		bag.copyInto( result );
		return( result );
	}

	/**
	 * Copies the static registry into a new array, so callers iterate a snapshot that later
	 * registrations do not change.
	 */
	protected AConstructTrackingConsoleManager[] getConsoleManagers()
	{
		AConstructTrackingConsoleManager[] managers = new AConstructTrackingConsoleManager[fConsoleManagers.size()];
		return fConsoleManagers.toArray(managers);
	}
}
