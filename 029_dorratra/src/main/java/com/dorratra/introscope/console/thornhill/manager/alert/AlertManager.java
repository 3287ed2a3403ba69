/*
 * Manages the console's alert constructs on top of the bundled construct tracking base class,
 * covering summary and simple alerts. Its hooks give the base class the alert-specific pieces: the
 * state service class, a descriptor factory per item type, ThornhillAlert instances for remote
 * IDs, and ThornhillAlertEvent for every kind of event. Lookups by ID, by name, or by name and
 * module reuse the base class search and cast the result to ThornhillAlert. The metric grouping
 * manager passed in at construction is kept, both for alerts to resolve their tracked grouping and
 * as the route to the remote alert data service.
 */
package com.dorratra.introscope.console.thornhill.manager.alert;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.beans.alert.IAlertDataManager;
import com.dorratra.introscope.spec.server.beans.alert.IAlertService;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.text.LocalizedMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;

public class AlertManager
		extends ABundledConstructTrackingConsoleManager<AESEAlertDescriptor>
{
	public AlertManager(ThornhillConsole owningConsole, EventPumpManager eventPump,
			BundleManager bundleNexusManager, MetricGroupingManager metricGroupingManager)
	{
		// Hands the base class message keys for the subsystem name and for the singular and plural
		// nouns, the manager listener interface, the base alert item type and the bundle manager.
		super(owningConsole, "Alert_Subsystem_Name", eventPump, 1013,   // $NON-NLS-1$
				IGizmoManagerEventListener.class, new String[] { "Alert_Noun", "Alert_Plural_Noun" },   // $NON-NLS-1$  $NON-NLS-2$
				AlertItemType.kAlertItemType, bundleNexusManager);
		// The field is assigned between the two progress messages. Anything the superclass
		// constructor reaches that calls getMetricGroupingManager sees null, because the field is
		// not yet set.
		infoSubsystemStarting();
		
		fMetricGroupingManager = metricGroupingManager;
		
		infoSubsystemInitialized();
	}
	
	/**
	 * Asks for the two concrete alert types, not the base AlertItemType given to the superclass.
	 * Arrays.asList makes the list fixed-size, so callers cannot add or remove entries.
	 */
	public Collection<ItemType> getManagedItemTypes()
	{
		return (Collection<ItemType>) Arrays.asList(new ItemType[] { SummaryAlertItemType.kSummaryAlertItemType,
				SimpleAlertItemType.kSimpleAlertItemType });
	}
	
	protected Class getStateServiceClass()
	{
		return IAlertService.class;
	}
	
	/** @see ABundledConstructTrackingConsoleManager#getBundledDescriptorFactory(ItemType) */
	public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType description) throws UnknownItemTypeException
	{
		// Picks the factory by equality with the type singletons. For example,
		// kSimpleAlertItemType yields the ESESimpleAlertDescriptor factory. Any type other than
		// these two throws.
		if (SummaryAlertItemType.kSummaryAlertItemType.equals(description))
			return ESESummaryAlertDescriptor.getDescriptorFactory();
		if (SimpleAlertItemType.kSimpleAlertItemType.equals(description))
			return ESESimpleAlertDescriptor.getDescriptorFactory();
		// The unrecognised item type is the only argument formatted into the localized log
		// pattern.
		throw new UnknownItemTypeException(new LocalizedMessage(MessageFormat.format(Messages.getString("AlertManager.UnknownItemTypeException_Log"),   // $NON-NLS-1$
				description)));
	}
	
	/** find the <code>ThornhillAlert</code> from the specified ID */
	public ThornhillAlert lookupAlert(AESEAlertID alertID)
	{
		// Unlike findAlert, this declares no ConstructNotFoundException, so callers get whatever
		// lookupThornhillConstruct returns for an unknown ID.
		return (ThornhillAlert) lookupThornhillConstruct(alertID);
	}
	
	/** find the <code>ThornhillAlert</code> from the specified name */
	public ThornhillAlert lookupAlert(String alertName)
	{
		return (ThornhillAlert) lookupThornhillConstruct(alertName);
	}
	
	/** find the <code>ThornhillAlert</code> from the specified ID */
	public ThornhillAlert findAlert(AESEAlertID alertID) throws ConstructNotFoundException
	{
		// Declares ConstructNotFoundException for an unknown ID, unlike lookupAlert.
		return (ThornhillAlert) findThornhillConstruct(alertID);
	}
	
	/** find the <code>ThornhillAlert</code> from the specified name */
	public ThornhillAlert findAlert(String alertName) throws ConstructNotFoundException
	{
		return (ThornhillAlert) findThornhillConstruct(alertName);
	}
	
	/**
	 * Get the <code>ThornhillAlert</code> corresponding to an alert name
	 * 
	 * @param name
	 *            the name of the alert
	 * @param moduleID
	 *            the module containing the alert
	 * @return the requested alert.
	 */
	public ThornhillAlert getAlertByNameAndModule(String name, String moduleID)
			throws ConstructNotFoundException
	{
		// Resolves the alert by name within one module, since the same name can appear under
		// different module IDs.
		return (ThornhillAlert) getBundledConstructByNameAndModule(name, moduleID);
	}
	
	/** Create the appropriate Alert event handler */
	public IConstructEventListener createTypedConstructEventListener(IConstructEventListener forwardTo)
	{
		return new AlertEventHandler(forwardTo);
	}
	
	/** Allocate a new thornhill alert */
	protected AThornhillConstruct allocateThornhillConstruct(
			AESEConstructID remoteConstruct, AESEAlertDescriptor initialState)
	{
		// The ID must be an AESEAlertID, or the cast throws ClassCastException. The new alert
		// keeps this manager as its owner.
		return new ThornhillAlert(this, (AESEAlertID) remoteConstruct, initialState);
	}
	
	protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventID)
	{
		// The rewind-finished event is built with only its event ID and no construct.
		return new ThornhillAlertEvent(eventID);
	}
	
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
			AThornhillConstruct construct)
	{
		// Every allocate method returns ThornhillAlertEvent, so listeners can narrow events with
		// the adapters' castThornhillEventToThornhillAlertEvent.
		return new ThornhillAlertEvent(eventID, (ThornhillAlert) construct);
	}
	
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
			AThornhillConstruct construct, AESEAlertDescriptor currentState,
			AESEAlertDescriptor previousState)
	{
		// Carries both descriptors so that listeners can compare the alert's state before and
		// after the change.
		return new ThornhillAlertEvent(eventID, (ThornhillAlert) construct, currentState,
				previousState);
	}
	
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct construct, boolean currentState, boolean previousState)
	{
		// The two booleans are the current and previous values of a single flag.
		return new ThornhillAlertEvent(eventID, (ThornhillAlert)construct, currentState, previousState);
	}
	
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct construct, boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previousEditableState)
	{
		// Reports activation and editability changes together, each given as a current and
		// previous pair.
		return new ThornhillAlertEvent(eventID, (ThornhillAlert)construct, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
	}
	
	/** Create a <code>ThornhillGizmoEvent</code> for the specified type */
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int id)
	{
		return new ThornhillAlertEvent(id);
	}

	public MetricGroupingManager getMetricGroupingManager() {
		return fMetricGroupingManager;
	}
	
	public IAlertDataManager getAlertDataManager() throws ConnectionException, ServiceException {
		// Reaches the main PO through the metric grouping manager's nexus manager. This needs
		// fMetricGroupingManager to be set, and connection or service failures propagate to the
		// caller.
		return MessageServiceFactory2.getService(fMetricGroupingManager.getNexusManager().getMainPO(), IAlertDataManager.class);
	}
	
	private MetricGroupingManager fMetricGroupingManager;
}
