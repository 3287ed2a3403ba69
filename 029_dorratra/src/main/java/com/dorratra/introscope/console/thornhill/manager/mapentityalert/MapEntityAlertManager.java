package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.appmap.common.alert.ITriageMapAlertService;
import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapSummaryAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.appmap.common.mm.id.ESETriageMapAlertID;
import com.dorratra.introscope.appmap.common.mm.id.ESETriageMapContributingAlertID;
import com.dorratra.introscope.appmap.common.mm.id.ESETriageMapSummaryAlertID;
import com.dorratra.introscope.appmap.common.mm.type.TriageMapAlertItemType;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * This manager handles bookkeeping for map entity alerts
 *
 * Listeners subscribe per alert (by MM name), so that a listener is only
 * notified for the alert(s) of interest. Listeners are held through weak
 * references so they do not need to explicitly unsubscribe.
 */
public class MapEntityAlertManager extends
		ABundledConstructTrackingConsoleManager<ATriageMapAlertDescriptor> {

	/**
	 * Empty marker class; its instances serve only as a monitor.
	 */
	private static final class Lock {
	}

	/*
	 * Private lock object guarding the tracked alerts, used instead of
	 * synchronizing on the MapEntityAlertManager itself.
	 */
	private Lock fLock;

	private Lock getLock(){
		return fLock;
	}
	
	/**
	 * Selects which listener callback notifyAlertOperation invokes.
	 */
	private enum AlertOperation {
		ADD, DELETE, MODIFY
	}

	/**
	 * Keyed by alert MM name. Each set holds weak references, so a listener that is no longer
	 * reachable elsewhere drops out without unsubscribing.
	 */
	private Map<String, Set<WeakReference<ITriageMapAlertListener>>> fTrackedAlerts;
	private ThornhillMapEntityAlertEventAdapter fThornhillAlertEventAdapter;

	/**
	 * Constructor
	 * 
	 * @param thornhill
	 * @param eventPumpManager
	 * @param bundleManager
	 */
	public MapEntityAlertManager(ThornhillConsole thornhill,
			EventPumpManager eventPumpManager, BundleManager bundleManager) {
		super(thornhill, "TriageMapAlert_Subsystem_Name", eventPumpManager,
				1023,
				IGizmoManagerEventListener.class, new String[] {
						"Triage_Map_Alert_Noun", "Triage_Map_Alerts_Noun" },
				TriageMapAlertItemType.kTriageMapAlertItemType, bundleManager);

		infoSubsystemStarting();

		// Initialize data structures
		fTrackedAlerts = new HashMap<String, Set<WeakReference<ITriageMapAlertListener>>>();
		fLock = new Lock();
		
		/*
		 * Register event listeners
		 * 
		 * This allows the manager to respond to descriptor updates of individual map entity alerts
		 * and pass them up to registered listeners.
		 */
		fThornhillAlertEventAdapter = new ThornhillMapEntityAlertEventAdapter() {
			@Override
			public void IGizmoEventListener_gizmoDescriptorChanged(
					ThornhillGizmoEvent event) {
				try {
					ATriageMapAlertDescriptor prevDesc = (ATriageMapAlertDescriptor) (event
							.getPreviousState());
					ATriageMapAlertDescriptor currentDesc = (ATriageMapAlertDescriptor) (event
							.getCurrentState());

					// Creation and removal reach listeners through doTrackGizmo and
					// doUntrackGizmo. Only a change between two non-null, unequal states is passed
					// on here as MODIFY.
					if(prevDesc!=null && currentDesc!=null && !prevDesc.equals(currentDesc)){
						// The listener set is chosen by the alert's current MM name, read from the
						// construct found by ID, not from the event.
						ThornhillMapEntityAlert alert = findEntityAlertByID((AESETriageMapAlertID) event
								.getGizmoID());
						String mmName = alert.getCurrentMapEntityAlertDescriptor()
								.getName();
						notifyAlertOperation(alert, fTrackedAlerts.get(mmName),
								AlertOperation.MODIFY, prevDesc);
					}
				} catch (ConstructNotFoundException e) {
					// do nothing
				}
			}
		};

		infoSubsystemInitialized();
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.AConsoleManager#getStateServiceClass()
	 */
	@Override
	protected Class getStateServiceClass() {
		return ITriageMapAlertService.class;
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.AConsoleManager#isVisibleInManagementModuleEditor()
	 */
	@Override
	public boolean isVisibleInManagementModuleEditor() {
		// This manager's alerts are not shown in the management module editor.
		return false;
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager#getBundledDescriptorFactory(com.dorratra.introscope.spec.server.type.ItemType)
	 */
	@Override
	public IBundledDescriptorFactory getBundledDescriptorFactory(
			ItemType itemType) {
		throw new UnimplementedException();
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.AConsoleManager#createTypedConstructEventListener(com.dorratra.introscope.console.thornhill.manager.IConstructEventListener)
	 */
	@Override
	public IConstructEventListener createTypedConstructEventListener(
			IConstructEventListener providedListener) {
		return new MapEntityAlertEventHandler(providedListener);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager/AConsoleConstructManager#allocateThornhillConstruct(com.dorratra.introscope.spec.server.id.AESEConstructID, com.dorratra.introscope.spec.metric.AESEDescriptor)
	 */
	@Override
	protected AThornhillConstruct allocateThornhillConstruct(
			AESEConstructID constructID, ATriageMapAlertDescriptor descriptor) {
		// constructID must be an AESETriageMapAlertID, or the cast throws ClassCastException.
		return new ThornhillMapEntityAlert(this,
				(AESETriageMapAlertID) constructID, descriptor);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager#allocateTypedConstructEvent(int, com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct, com.dorratra.introscope.spec.metric.AESEDescriptor, com.dorratra.introscope.spec.metric.AESEDescriptor)
	 */
	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
			AThornhillConstruct construct, ATriageMapAlertDescriptor currentDesc,
			ATriageMapAlertDescriptor prevDesc) {
		// construct must be a ThornhillMapEntityAlert, or the cast throws ClassCastException.
		return new ThornhillMapEntityAlertEvent(eventID,
				(ThornhillMapEntityAlert) construct, currentDesc,
				prevDesc);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager#allocateTypedRewindFinishedEvent(int)
	 */
	protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventID) {
		return new ThornhillMapEntityAlertEvent(eventID);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager#allocateTypedConstructEvent(int, com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct)
	 */
	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
			AThornhillConstruct construct) {
		return new ThornhillMapEntityAlertEvent(
				eventID, (ThornhillMapEntityAlert) construct);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager/AConsoleConstructManager#allocateTypedConstructEvent(int, com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct, boolean, boolean)
	 */
	@Override
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
			AThornhillConstruct construct, boolean activationState,
			boolean previousActivationState) {
		return new ThornhillMapEntityAlertEvent(
				eventID, (ThornhillMapEntityAlert) construct,
				activationState, previousActivationState);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager/AConsoleConstructManager#allocateTypedConstructEvent(int, com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct, boolean, boolean, boolean, boolean)
	 */
	@Override
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
			AThornhillConstruct construct, boolean activationState,
			boolean previousActivationState, boolean enterprisable,
			boolean previousEnterprisable) {
		return new ThornhillMapEntityAlertEvent(eventID,
				(ThornhillMapEntityAlert) construct, activationState,
				previousActivationState, enterprisable, previousEnterprisable);
	}

	/*
	 * @see com.dorratra.introscope.console.thornhill.manager.AConsoleManager#allocateTypedManagerEvent(int)
	 */
	@Override
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventID) {
		return new ThornhillMapEntityAlertEvent(eventID);
	}

	/**
	 * Find an entity alert in Thornhill by its MM name.
	 * 
	 * @param mmName
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<AESETriageMapAlertID, ATriageMapAlertDescriptor> findEntityAlertByName(
			String mmName) throws ConstructNotFoundException {
		// mmName must be non-null; the lookup is by name, not ID.
		Assertion.wilyAssert(mmName != null);
		AThornhillConstruct<ATriageMapAlertDescriptor> construct = findThornhillConstruct(mmName);
		return (ThornhillMapEntityAlert<AESETriageMapAlertID, ATriageMapAlertDescriptor>) construct;
	}

	/**
	 * Helper method to find construct by ID.
	 * 
	 * @param id Construct ID to search for
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<AESETriageMapAlertID, ATriageMapAlertDescriptor> findEntityAlertByID(
			AESETriageMapAlertID id) throws ConstructNotFoundException {
		Assertion.wilyAssert(id != null);
		AThornhillConstruct<ATriageMapAlertDescriptor> construct = findThornhillConstruct(id);
		return (ThornhillMapEntityAlert<AESETriageMapAlertID, ATriageMapAlertDescriptor>) construct;
	}

	/**
	 * Find a map entity summary alert in Thornhill by its MM name.
	 * 
	 * @param mmName
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor> findSummaryAlertByName(
			String mmName) throws ConstructNotFoundException {
		ThornhillMapEntityAlert<? extends AESETriageMapAlertID, ? extends ATriageMapAlertDescriptor> construct = findEntityAlertByName(mmName);
		// A name lookup matches any alert kind. Both the construct ID and the current descriptor
		// must be of the summary kind; otherwise it is reported as not found with a
		// summary-specific log message.
		if (((construct.getConstructID() instanceof ESETriageMapSummaryAlertID) && (construct
				.getCurrentMapEntityAlertDescriptor() instanceof TriageMapSummaryAlertDescriptor))) {
			return (ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor>) construct;
		}
		throw new ConstructNotFoundException(
				Messages
						.getString(
								"MapEntityAlertManager.Log_MapEntitySummaryAlertNotFoundError",
								mmName),
				new FormattedLocalizableMessage(
						"Construct_Not_Found_With_Name_Error", mmName));
	}

	/**
	 * Returns "map entity summary" alert for this map entity
	 * 
	 * @param mapEntity
	 * @return
	 */
	public ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor> findSummaryAlertByEntity(
			ThornhillMapEntity mapEntity) {
		try {
			// The summary alert's MM name is derived from the entity's current descriptor.
			// mapEntity must be non-null here.
			String summarySeaMmName = TriageMapSummaryAlertDescriptor
					.mmName(mapEntity.getCurrentMapEntityDescriptor());
			return findSummaryAlertByName(summarySeaMmName);
		} catch (ConstructNotFoundException e) {
			return null;
		}
	}

	/**
	 * Helper method to find construct by ID.
	 * 
	 * @param id
	 *            Construct ID to search for
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor> findSummaryAlertByID(
			ESETriageMapSummaryAlertID id) throws ConstructNotFoundException {
		Assertion.wilyAssert(id != null);
		// Unlike the by-name lookup, the kind is not checked; the generic cast is unchecked.
		return (ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor>) findThornhillConstruct(id);
	}

	/**
	 * Find a map entity alert in Thornhill by its MM name.
	 * 
	 * @param mmName
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor> findAlertByName(
			String mmName) throws ConstructNotFoundException {
		ThornhillMapEntityAlert<? extends AESETriageMapAlertID, ? extends ATriageMapAlertDescriptor> construct = findEntityAlertByName(mmName);
		// Same rule as findSummaryAlertByName: both the ID and the descriptor must be of the plain
		// alert kind, or the name counts as not found.
		if (((construct.getConstructID() instanceof ESETriageMapAlertID) && (construct
				.getCurrentMapEntityAlertDescriptor() instanceof TriageMapAlertDescriptor))) {
			return (ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor>) construct;
		}
		throw new ConstructNotFoundException(
				Messages.getString(
						"MapEntityAlertManager.Log_MapEntityAlertNotFoundError",
						mmName),
				new FormattedLocalizableMessage(
						"Construct_Not_Found_With_Name_Error", mmName));
	}

	/**
	 * Helper method to find construct by ID.
	 * 
	 * @param id
	 *            Construct ID to search for
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor> findAlertByID(
			ESETriageMapAlertID id) throws ConstructNotFoundException {
		Assertion.wilyAssert(id != null);
		return (ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor>) findThornhillConstruct(id);
	}

	/**
	 * Returns "map entity" alert for this map entity
	 * 
	 * @param mapEntity
	 * @return
	 */
	public ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor> findAlertByEntity(
			ThornhillMapEntity mapEntity) {
		try {
			String mmName = TriageMapAlertDescriptor
					.mmName(mapEntity.getCurrentMapEntityDescriptor());
			return findAlertByName(mmName);
		} catch (ConstructNotFoundException e) {
			return null;
		}
	}

	/**
	 * Find a map entity contributing alert in Thornhill by its MM name.
	 * 
	 * @param mmName
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor> findContributingAlertByName(
			String mmName) throws ConstructNotFoundException {
		ThornhillMapEntityAlert<? extends AESETriageMapAlertID, ? extends ATriageMapAlertDescriptor> construct = findEntityAlertByName(mmName);
		// Same rule for contributing alerts: the ID and the descriptor must both be of the
		// contributing kind.
		if (((construct.getConstructID() instanceof ESETriageMapContributingAlertID) && (construct
				.getCurrentMapEntityAlertDescriptor() instanceof TriageMapContributingAlertDescriptor))) {
			return (ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor>) construct;
		}
		throw new ConstructNotFoundException(
				Messages
						.getString(
								"MapEntityAlertManager.Log_MapEntityContribAlertNotFoundError",
								mmName),
				new FormattedLocalizableMessage(
						"Construct_Not_Found_With_Name_Error", mmName));
	}

	/**
	 * Helper method to find construct by ID.
	 * 
	 * @param id
	 *            Construct ID to search for
	 * @return
	 * @throws ConstructNotFoundException
	 */
	public ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor> findContributingAlertByID(
			ESETriageMapContributingAlertID id)
			throws ConstructNotFoundException {
		Assertion.wilyAssert(id != null);
		return (ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor>) findThornhillConstruct(id);
	}

	/**
	 * Returns "map entity contributing" alert for this map entity
	 * 
	 * @param mapEntity
	 * @return
	 */
	public ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor> findContributingAlertByEntity(
			ThornhillMapEntity mapEntity,
			MapEntityMetricGroupingDescriptor.MetricCategory metricCat, String metricName) {
		if (mapEntity == null) {
			return null;
		}
		// The contributing alert's name is derived in two steps: entity descriptor, category and
		// metric name give the metric group's MM name, and that gives the alert's MM name.
		String mapEntityMetricGroupMmName = MapEntityMetricGroupingDescriptor
				.mmName(mapEntity.getCurrentMapEntityDescriptor(), metricCat,
						metricName);
		try {
			String mmName = TriageMapContributingAlertDescriptor
					.mmName(mapEntityMetricGroupMmName);
			return findContributingAlertByName(mmName);
		} catch (ConstructNotFoundException e) {
			return null;
		}
	}

	/**
	 * findAllAlerts finds all alerts in the manager
	 * 
	 * @return Array list of Map Entity Alerts
	 * @throws ConstructNotFoundException
	 */
	public ArrayList<ThornhillMapEntityAlert> findAllAlerts()
			throws ConstructNotFoundException {
		ArrayList<ThornhillMapEntityAlert> alertsDataList = new ArrayList<ThornhillMapEntityAlert>();
		// Only constructs of the triage map alert item type in the "Triage Map Configurations"
		// module are returned. The list is empty when there are none.
		for (Object alert: getBundledConstructsByModuleAndType("Triage Map Configurations", TriageMapAlertItemType.kTriageMapAlertItemType)) {
			alertsDataList.add((ThornhillMapEntityAlert) alert);
		}
		return alertsDataList;
	}

	/**
	 * getDefaultInitialActivationState returns the default initial activation
	 * state to use on those alerts for which it is not specified.
	 */
	@Override
	public boolean getDefaultInitialActivationState() {
		// Alerts whose activation state is not specified start active.
		return true;
	}

	/**
	 * Sends a request to the server to create a new alert with the given
	 * parameters.
	 * 
	 * @param initiallyActive
	 *            true, if the request should be created in active state, false
	 *            otherwise.
	 * @param description
	 *            alert-specific description, or <code>null</code>.
	 * @param mapEntity
	 *            The Map Entity being triaged, not null
	 * @param frequency
	 *            required
	 * @param triggerMode
	 *            ESEAlert.kTriggerOnEachQualifyingDataItem or
	 *            ESEAlert.kTriggerOnContiguousQualifyingString
	 * @param actionDelayInSeconds
	 *            how many seconds of a contiguous qualifying string (if
	 *            triggerMode is ESEAlert.kTriggerOnContiguousQualifyingString),
	 * @param cautionAlarms
	 *            Array of ESEAlertActionIDs to run when alert is CAUTIONy
	 * @param dangerAlarms
	 *            Array of ESEAlertActionIDs to run when alert is DANGERous
	 * @param includeLocationAlertsToStatus
	 * @param broadcastStatus
	 * @return reference to the new Alert
	 * @throws ESEException
	 *             if there is an error in creating the alert.
	 */
	public ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor> createAlert(
			boolean initiallyActive, String description,
			ThornhillMapEntity mapEntity, Frequency frequency, int triggerMode,
			int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms,
			boolean includeLocationAlertsToStatus, boolean broadcastStatus)
			throws ESEException {
		try {
			TriageMapAlertDescriptor desc = new TriageMapAlertDescriptor(
					initiallyActive, mapEntity.getMapEntityID(), mapEntity
							.getCurrentMapEntityDescriptor(), frequency,
					triggerMode, actionDelayInSeconds, cautionAlarms,
					dangerAlarms, includeLocationAlertsToStatus,
					broadcastStatus);
			desc.setDescriptions(new LocalizedStringMap(description));
			return (ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor>) this
					.createRemoteConstructOnServer(desc, 0);
		} catch (ESEException ex) {
			// The failure is logged with the entity's name and then rethrown, so the caller still
			// sees the ESEException.
			getModuleFeedback().error(
					Messages.getString(
							"MapEntityAlertManager.Log_CreateAlertError",
							mapEntity.getName()));
			throw ex;
		}
	}

	/**
	 * Sends a request to the server to modify a current alert with the given
	 * parameters.
	 * 
	 * @param currentAlert
	 *            the alert that will be modified
	 * @param initiallyActive
	 *            true, if the request should be created in active state, false
	 *            otherwise.
	 * @param description
	 *            alert-specific description, or <code>null</code>.
	 * @param mapEntity
	 *            The Map Entity being triaged, not null
	 * @param frequency
	 *            required
	 * @param triggerMode
	 *            ESEAlert.kTriggerOnEachQualifyingDataItem or
	 *            ESEAlert.kTriggerOnContiguousQualifyingString
	 * @param actionDelayInSeconds
	 *            how many seconds of a contiguous qualifying string (if
	 *            triggerMode is ESEAlert.kTriggerOnContiguousQualifyingString),
	 * @param cautionAlarms
	 *            Array of ESEAlertActionIDs to run when alert is CAUTIONy
	 * @param dangerAlarms
	 *            Array of ESEAlertActionIDs to run when alert is DANGERous
	 * @param includeLocationAlertsToStatus
	 * @param broadcastStatus
	 * @return reference to the modified Alert
	 * @throws ESEException
	 *             if there is an error in modifying the alert.
	 */
	public ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor> updateAlert(
			ThornhillMapEntityAlert<ESETriageMapAlertID, TriageMapAlertDescriptor> currentAlert,
			boolean initiallyActive, String description,
			ThornhillMapEntity mapEntity, Frequency frequency, int triggerMode,
			int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms,
			boolean includeLocationAlertsToStatus, boolean broadcastStatus)
			throws ESEException {
		try {
			TriageMapAlertDescriptor desc = new TriageMapAlertDescriptor(
					initiallyActive, mapEntity.getMapEntityID(), mapEntity
							.getCurrentMapEntityDescriptor(), frequency,
					triggerMode, actionDelayInSeconds, cautionAlarms,
					dangerAlarms, includeLocationAlertsToStatus,
					broadcastStatus);
			desc.setDescriptions(new LocalizedStringMap(description));
			// The descriptor is rebuilt entirely from the arguments, so any setting not passed in
			// is not carried over from the alert's current descriptor. The same alert object is
			// returned.
			currentAlert.changeDescriptor(desc);
			return currentAlert;
		} catch (ESEException ex) {
			// Logged with both the alert's and the entity's names, then rethrown.
			getModuleFeedback().error(
					Messages.getString(
							"MapEntityAlertManager.Log_ModifyAlertError",
							currentAlert.getName(), mapEntity.getName()));
			throw ex;
		}
	}

	/**
	 * Sends a request to the server to modify a map entity summary alert with
	 * the given parameters.
	 * 
	 * @param currentAlert
	 *            the alert that will be modified
	 * @param initiallyActive
	 *            true, if the request should be created in active state, false
	 *            otherwise.
	 * @param description
	 *            alert-specific description, or <code>null</code>.
	 * @param mapEntity
	 *            The Map Entity being triaged, not null
	 * @param frequency
	 *            required
	 * @param triggerMode
	 *            ESEAlert.kTriggerOnEachQualifyingDataItem or
	 *            ESEAlert.kTriggerOnContiguousQualifyingString
	 * @param actionDelayInSeconds
	 *            how many seconds of a contiguous qualifying string (if
	 *            triggerMode is ESEAlert.kTriggerOnContiguousQualifyingString),
	 * @param cautionAlarms
	 *            Array of ESEAlertActionIDs to run when alert is CAUTIONy
	 * @param dangerAlarms
	 *            Array of ESEAlertActionIDs to run when alert is DANGERous
	 * @param broadcastStatus
	 * @return reference to the modified Alert
	 * @throws ESEException
	 *             if there is an error in modifying the alert.
	 */
	public ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor> updateSummaryAlert(
			ThornhillMapEntityAlert<ESETriageMapSummaryAlertID, TriageMapSummaryAlertDescriptor> currentAlert,
			boolean initiallyActive, String description,
			ThornhillMapEntity mapEntity, Frequency frequency, int triggerMode,
			int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms, boolean broadcastStatus)
			throws ESEException {
		try {
			// The summary descriptor takes no includeLocationAlertsToStatus setting, unlike the
			// plain alert.
			TriageMapSummaryAlertDescriptor desc = new TriageMapSummaryAlertDescriptor(
					initiallyActive, mapEntity.getMapEntityID(), mapEntity
							.getCurrentMapEntityDescriptor(), frequency,
					triggerMode, actionDelayInSeconds, cautionAlarms,
					dangerAlarms, broadcastStatus);
			desc.setDescriptions(new LocalizedStringMap(description));
			currentAlert.changeDescriptor(desc);
			return currentAlert;
		} catch (ESEException ex) {
			getModuleFeedback().error(
					Messages.getString(
							"MapEntityAlertManager.Log_ModifySummaryAlertError",
							currentAlert.getName(), mapEntity.getName()));
			throw ex;
		}
	}

	/**
	 * Sends a request to the server to create a new alert with the given
	 * parameters.
	 * 
	 * @param initiallyActive
	 *            true, if the request should be created in active state, false
	 *            otherwise.
	 * @param mapEntity
	 *            The Map Entity being triaged, not null
	 * @param metricCat
	 *            metric category of the alerted metric group
	 * @param metricName
	 *            metric name of the alerted metric group
	 * @param thresholdDetails
	 *            true, if over/under, absolute/relative/etc set, not null
	 * @param frequency
	 *            required
	 * @param actionDelayInSeconds
	 *            how long the metric must be in alert condition before taking
	 *            action and/or alarming
	 * @param alertTriggerMode
	 *            ESEAlert.kTriggerOnEachQualifyingDataItem or
	 *            ESEAlert.kTriggerOnContiguousQualifyingString
	 * @param cautionAlarms
	 *            Array of ESEAlertActionIDs to run when alert is CAUTIONy
	 * @param dangerAlarms
	 *            Array of ESEAlertActionIDs to run when alert is DANGERous
	 * @return reference to the new Alert
	 * @throws ESEException
	 *             if there is an error in creating the alert.
	 */
	public ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor> createContributingAlert(
			boolean initiallyActive, ThornhillMapEntity mapEntity,
			MapEntityMetricGroupingDescriptor.MetricCategory metricCat, String metricName,
			AlertThresholdDescriptor thresholdDetails, Frequency frequency,
			int actionDelayInSeconds, int alertTriggerMode,
			ESEAlertActionID[] cautionAlarms, ESEAlertActionID[] dangerAlarms)
			throws ESEException {
		try {
			// Built from the same entity, category and metric name that
			// findContributingAlertByEntity uses for its lookup.
			MapEntityMetricGroupingDescriptor mgDesc = new MapEntityMetricGroupingDescriptor(
					mapEntity.getMapEntityID(), mapEntity
							.getCurrentMapEntityDescriptor(), metricCat,
					metricName);
			// Unlike createAlert, no description is set on a contributing alert.
			TriageMapContributingAlertDescriptor desc = new TriageMapContributingAlertDescriptor(
					initiallyActive, mgDesc, thresholdDetails, frequency,
					actionDelayInSeconds, alertTriggerMode, cautionAlarms,
					dangerAlarms);
			return (ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor>) this
					.createRemoteConstructOnServer(desc, 0);
		} catch (ESEException ex) {
			getModuleFeedback().error(
					Messages.getString(
							"MapEntityAlertManager.Log_CreateContribAlertError",
							mapEntity.getName()));
			throw ex;
		}
	}

	/**
	 * Sends a request to the server to modify a current map entity contributing
	 * alert with the given parameters.
	 * 
	 * @param currentAlert
	 *            the alert that will be modified
	 * @param initiallyActive
	 *            true, if the request should be created in active state, false
	 *            otherwise.
	 * @param mapEntity
	 *            The Map Entity being triaged, not null
	 * @param metricCat
	 * @param metricName
	 * @param thresholdDetails
	 *            over/under, absolute/relative/etc settings, not null
	 * @param frequency
	 *            required
	 * @param actionDelayInSeconds
	 *            how many seconds of a contiguous qualifying string (if
	 *            alertTriggerMode is ESEAlert.kTriggerOnContiguousQualifyingString),
	 * @param alertTriggerMode
	 *            ESEAlert.kTriggerOnEachQualifyingDataItem or
	 *            ESEAlert.kTriggerOnContiguousQualifyingString
	 * @param cautionAlarms
	 *            Array of ESEAlertActionIDs to run when alert is CAUTIONy
	 * @param dangerAlarms
	 *            Array of ESEAlertActionIDs to run when alert is DANGERous
	 * @return reference to the modified Alert
	 * @throws ESEException
	 *             if there is an error in modifying the alert.
	 */
	public ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor> updateContributingAlert(
			ThornhillMapEntityAlert<ESETriageMapContributingAlertID, TriageMapContributingAlertDescriptor> currentAlert,
			boolean initiallyActive, ThornhillMapEntity mapEntity,
			MapEntityMetricGroupingDescriptor.MetricCategory metricCat,
			String metricName, AlertThresholdDescriptor thresholdDetails,
			Frequency frequency, int actionDelayInSeconds, int alertTriggerMode,
			ESEAlertActionID[] cautionAlarms, ESEAlertActionID[] dangerAlarms)
			throws ESEException {
		try {
			// The metric group is copied from the alert's current descriptor, so an update keeps
			// the grouping the alert already has.
			MapEntityMetricGroupingDescriptor mgDesc = new MapEntityMetricGroupingDescriptor(
					currentAlert.getCurrentMapEntityAlertDescriptor()
							.getMapEntityMetricGroup());
			TriageMapContributingAlertDescriptor desc = new TriageMapContributingAlertDescriptor(
					initiallyActive, mgDesc, thresholdDetails, frequency,
					actionDelayInSeconds, alertTriggerMode, cautionAlarms,
					dangerAlarms);
			currentAlert.changeDescriptor(desc);
			return currentAlert;
		} catch (ESEException ex) {
			getModuleFeedback().error(
					Messages.getString(
							"MapEntityAlertManager.Log_ModifyContribAlertError",
							currentAlert.getName(), mapEntity.getName()));
			throw ex;
		}
	}

	/**
	 * Generates a remove request for the given alert
	 * 
	 * @param alert
	 *            The alert to remove
	 * @throws ESEException
	 */
	public void removeAlert(
			ThornhillMapEntityAlert<AESETriageMapAlertID, ATriageMapAlertDescriptor> alert)
			throws ESEException {
		try {
			// Removal is requested by construct ID; a failure is logged with the alert's name and
			// rethrown.
			this.destroyConstructID(alert.getConstructID());
		} catch (ESEException ex) {
			getModuleFeedback().error(
					Messages.getString(
							"MapEntityAlertManager.Log_DeleteAlertError",
							alert.getName()));
			throw ex;
		}
	}

	/**
	 * Remove an alert from the list of tracked alerts
	 * 
	 * @param gizmo
	 */
	protected void doUntrackGizmo(AThornhillGizmo gizmo) {
		// Only ThornhillMapEntityAlert gizmos are expected here; the cast below relies on it.
		Assertion.wilyAssert(gizmo instanceof ThornhillMapEntityAlert);
		ThornhillMapEntityAlert alert = (ThornhillMapEntityAlert) gizmo;
		String mmName = alert.getCurrentMapEntityAlertDescriptor().getName();
		synchronized (getLock()) {
			// Names never tracked have no listeners, so there is nothing to detach or notify.
			if (!fTrackedAlerts.containsKey(mmName)) {
				return;
			}
			if (!fTrackedAlerts.isEmpty()) {
				alert
						.removeBroadcastListener(fThornhillAlertEventAdapter);
			}
			// The name entry and its listeners stay in the map after deletion, so an alert later
			// created under the same name reaches the same listeners.
			notifyAlertOperation(alert, fTrackedAlerts.get(mmName),
					AlertOperation.DELETE, null);
		}
	}

	/**
	 * Add an alert to the list of tracked alerts
	 * 
	 * @param gizmo
	 */
	protected void doTrackGizmo(AThornhillGizmo gizmo) {
		// Only ThornhillMapEntityAlert gizmos are expected here; the cast below relies on it.
		Assertion.wilyAssert(gizmo instanceof ThornhillMapEntityAlert);
		ThornhillMapEntityAlert alert = (ThornhillMapEntityAlert) gizmo;
		String mmName = alert.getCurrentMapEntityAlertDescriptor().getName();

		synchronized (getLock()) {
			// First sighting of a name that no one has subscribed to: an empty set is recorded and
			// nothing is attached or notified, since there is no listener to tell.
			if (!fTrackedAlerts.containsKey(mmName)) {
				fTrackedAlerts
						.put(mmName,
								new HashSet<WeakReference<ITriageMapAlertListener>>());
				return;
			}

			// If the alert has listeners, tune into the alert's broadcasts
			if (!fTrackedAlerts.get(mmName).isEmpty()) {
				alert.addBroadcastListenerWithRewind(
						fThornhillAlertEventAdapter);
			}

			// Notify interested alert listeners
			notifyAlertOperation(alert, fTrackedAlerts.get(mmName),
					AlertOperation.ADD, null);
		}
	}

	/**
	 * Add a listener for an alert. If the listener is null or already
	 * registered for the alert, return false
	 * 
	 * @param mmName
	 *            MM Name of Alert to listen to
	 * @param listener
	 *            Listener to add
	 * @return true if listener added, false otherwise
	 */
	public boolean addAlertListener(String mmName,
			ITriageMapAlertListener listener) {
		boolean bAddListener = false;
		synchronized (getLock()) {
			// Computed before the listener is added. It is true only when this is the first
			// listener for the name (no entry yet, or an empty set), so the broadcast adapter is
			// attached to the alert once per alert, not once per listener.
			bAddListener = !fTrackedAlerts.containsKey(mmName)
					|| fTrackedAlerts.get(mmName).isEmpty();
			if (!addListener(mmName, listener)) {
				return false;
			}
		}
		// This lookup and the callbacks below run outside the lock.
		ThornhillMapEntityAlert alert = null;
		try {
			alert = findEntityAlertByName(mmName);
		} catch (ConstructNotFoundException e) {
			// This is okay - no additional work to do here.
			return true;
		}
		if (bAddListener) {
			alert.addBroadcastListenerWithRewind(fThornhillAlertEventAdapter); // With
			// rewind
		}
		// An alert that already exists is reported right away, so a late subscriber sees the same
		// onAlertCreated as one registered before creation.
		listener.onAlertCreated(alert.getCurrentMapEntityAlertDescriptor());
		return true;
	}

	/**
	 * Remove a listener for an alert.
	 * 
	 * @param mmName
	 *            MM Name of Alert to listen to
	 * @param listener
	 *            Listener to remove
	 * @return true, iff listener was found and removed.
	 */
	public boolean removeAlertListener(String mmName,
			ITriageMapAlertListener listener) {
		// A null listener is never registered, so there is nothing to remove.
		if (listener == null) {
			return false;
		}
		boolean bFound = false;
		synchronized (getLock()) {
			Set<WeakReference<ITriageMapAlertListener>> listeners = fTrackedAlerts
					.get(mmName);
			if (listeners != null) {
				// Look for listener - remove dangling weak references on the
				// fly
				Set<WeakReference<ITriageMapAlertListener>> referencesToRemove = new HashSet<WeakReference<ITriageMapAlertListener>>();
				// Matching is by identity. Cleared references are dropped in the same pass,
				// whether or not the listener is found.
				for (WeakReference<ITriageMapAlertListener> listenerReference : listeners) {
					ITriageMapAlertListener candidateListener = listenerReference
							.get();
					if (candidateListener != null) {
						if (candidateListener == listener) {
							bFound = true;
							referencesToRemove.add(listenerReference);
						}
					} else {
						referencesToRemove.add(listenerReference);
					}
				}
				// Remove the listener, if found, and dangling references
				listeners.removeAll(referencesToRemove);
				// With the last listener gone, the adapter is detached so this manager stops
				// receiving that alert's descriptor changes. The empty entry stays in the map.
				if (listeners.isEmpty()) {
					try {
						ThornhillMapEntityAlert alert = findEntityAlertByName(mmName);
						if (alert != null) {
							// This could be null
							alert
									.removeBroadcastListener(fThornhillAlertEventAdapter);
						}
					} catch (ConstructNotFoundException e) {
						// This is okay - no additional work to do here.
					}
				}
			}
		}
		return bFound;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dorratra.introscope.thornhill.manager.AConsoleManager#teardown()
	 */
	@Override
	public void teardown() {
		super.teardown();

		// For GC
		synchronized (getLock()) {
			// Every weak-reference set and then the map itself are emptied under the lock. After
			// teardown no listener receives further notifications.
			for (String mmName : fTrackedAlerts.keySet()) {
				fTrackedAlerts.get(mmName).clear();
			}
			fTrackedAlerts.clear();
		}
	}

	/**
	 * Notify alert listeners of life cycle operations such as add, delete and
	 * modify for a given alert and operation
	 * 
	 * @param eventSource
	 *            Source alert
	 * @param listeners
	 *            Listeners interest in this alert
	 * @param operation
	 *            Operation being performed
	 * @param oldDesc
	 *            Previous descriptor, for modify operations
	 */
	private void notifyAlertOperation(
			ThornhillMapEntityAlert eventSource,
			Set<WeakReference<ITriageMapAlertListener>> listeners,
			AlertOperation operation, ATriageMapAlertDescriptor oldDesc) {
		// Listeners are called while this lock is held. Callers such as doTrackGizmo already hold
		// it, and Java monitors are reentrant, so taking it again here does not block.
		synchronized (getLock()) {
			// listeners must not be null. An empty set means nobody is interested, so no callback
			// runs and no pruning is needed.
			if (listeners.isEmpty()) {
				return;
			}
			Set<WeakReference<ITriageMapAlertListener>> references = null;
			Set<ITriageMapAlertListener> listenerStrongReferences = null;
			// Live listeners are copied into a strongly held set before any callback runs. None of
			// them can be collected mid-loop, and a callback that adds or removes listeners for
			// this name changes the set being iterated here not at all.
			for (WeakReference<ITriageMapAlertListener> listenerReference : listeners) {
				ITriageMapAlertListener listener = listenerReference.get();
				if (listener != null) {
					if (listenerStrongReferences == null) {
						listenerStrongReferences = new HashSet<ITriageMapAlertListener>();
					}
					listenerStrongReferences.add(listener);
				} else {
					if (references == null) {
						references = new HashSet<WeakReference<ITriageMapAlertListener>>();
					}
					references.add(listenerReference);
				}
			}
			// Weak references whose listener has been collected are pruned here, so the set does
			// not grow with dead entries.
			if (references != null) {
				// Remove dangling weak references from listener set
				listeners.removeAll(references);
			}
			if (listenerStrongReferences != null) {
				for (ITriageMapAlertListener listener : listenerStrongReferences) {
					switch (operation) {
					case ADD:
						listener
								.onAlertCreated(eventSource
										.getCurrentMapEntityAlertDescriptor());
						break;
					case DELETE:
						listener
								.onAlertDeleted(eventSource
										.getCurrentMapEntityAlertDescriptor());
						break;
					case MODIFY:
						// oldDesc is only meaningful for MODIFY. ADD and DELETE callers pass null
						// and listeners get only the current descriptor.
						listener.onAlertModified(
								oldDesc,
								eventSource
										.getCurrentMapEntityAlertDescriptor());
						break;
					default:
						break;
					}
				}
			}
			if (references != null) {
				references.clear();
			}
			if (listenerStrongReferences != null) {
				listenerStrongReferences.clear();
			}
		}
	}

	/**
	 * Add a listener to the list of listeners for the given alert name
	 * 
	 * @param mmName
	 *            Alert name interest in
	 * @param listener
	 *            Listener to add
	 * @return true if added, false if listener is null or already present
	 */
	private boolean addListener(String mmName, ITriageMapAlertListener listener) {
		if (listener == null) {
			return false;
		}
		boolean bDuplicate = false;
		synchronized (getLock()) {
			// The entry is created even when no alert of this name exists yet. A listener can
			// therefore subscribe ahead of the alert and be told of it by doTrackGizmo.
			if (!fTrackedAlerts.containsKey(mmName)) {
				fTrackedAlerts
						.put(mmName,
								new HashSet<WeakReference<ITriageMapAlertListener>>());
			}
			Set<WeakReference<ITriageMapAlertListener>> listeners = fTrackedAlerts
					.get(mmName);
			Set<WeakReference<ITriageMapAlertListener>> referencesToRemove = null;
			// One pass both detects a duplicate, compared by identity (==), not equals, and
			// collects references whose listener has been collected.
			for (WeakReference<ITriageMapAlertListener> listenerReference : listeners) {
				ITriageMapAlertListener candidateListener = listenerReference
						.get();
				if (candidateListener != null) {
					if (candidateListener == listener) {
						bDuplicate = true;
					}
				} else {
					if (referencesToRemove == null) {
						referencesToRemove = new HashSet<WeakReference<ITriageMapAlertListener>>();
					}
					referencesToRemove.add(listenerReference);
				}
			}
			// The same listener object is never held twice for one name; a repeat registration
			// leaves the set unchanged and returns false.
			if (!bDuplicate) {
				listeners
						.add(new WeakReference<ITriageMapAlertListener>(listener));
			}
			// Pruning runs after the add; the new reference is never among those removed, since it
			// was created after the scan.
			if (referencesToRemove != null) {
				listeners.removeAll(referencesToRemove);
			}
			return !bDuplicate;
		}
	}
}
