package com.dorratra.introscope.console.thornhill.manager.alertdowntime;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.server.beans.timer.remote.ITimerService;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.beans.alertdowntime.IAlertDowntimeScheduleService;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertDowntimeScheduleID;
import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

/**
 * Class AlertDowntimeScheduleManager tracks the alert downtime schedules of the bundles on the console.
 */
public class AlertDowntimeScheduleManager extends ABundledConstructTrackingConsoleManager<AlertDowntimeScheduleDescriptor>
	{
		/**
		 * Constructor makes an AlertDowntimeScheduleManager.
		 */
		public AlertDowntimeScheduleManager (final ThornhillConsole console, final EventPumpManager eventPumpManager,
										   BundleManager bundleManager
												 )
			{
				// The noun keys are ordered singular, then plural. The 1013 passed here, the
				// subsystem name key and the item type are handed straight to the superclass for
				// this manager's schedules.
				super (console, "AlertDowntimeSchedule_Subsystem_Name", eventPumpManager, 1013, 
					IGizmoManagerEventListener.class,
				  new String[]	{ "Alert_Downtime_Schedule_Noun", "Alert_Downtime_Schedule_Plural_Noun" },
						AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType,
						bundleManager
							);
				
				
				// These run only after the superclass constructor returns, because they use its
				// feedback and localizer. The "initialized" message follows directly and means
				// only that construction finished.
				infoSubsystemStarting ();
				infoSubsystemInitialized ();
			}

		/**
		 * Method getBundledDescriptorFactory retrieves the IBundledDescriptorFactory associated
		 * with this item type.
		 *
		 * @param  itemType the ItemType in question.
		 * @return the IBundledDescriptorFactory associated with that type.
		 * @throws UnknownItemTypeException if the given type was not one understood by this
		 *         manager (or its subclasses.)
		 */
		public IBundledDescriptorFactory getBundledDescriptorFactory (final ItemType itemType) throws UnknownItemTypeException
			{
				// itemType is ignored and every type gets the schedule descriptor factory. This
				// method therefore never throws the declared UnknownItemTypeException.
				return (IBundledDescriptorFactory)AlertDowntimeScheduleDescriptor.getDescriptorFactory ();
			}

		/**
		 * Method allocateThornhillConstruct creates the local schedule for a remote one.
		 *
		 * @param  remoteConstruct the ID of the remote schedule.
		 * @param  initialDescriptor the initial descriptor of the schedule.
		 * @return the new ThornhillAlertDowntimeSchedule.
		 */
		protected AThornhillConstruct allocateThornhillConstruct (final AESEConstructID remoteConstruct, AlertDowntimeScheduleDescriptor initialDescriptor)
			{
				ThornhillAlertDowntimeSchedule alert;

				// The cast requires remoteConstruct to be an ESEAlertDowntimeScheduleID. Any other
				// ID type throws ClassCastException.
				alert = new ThornhillAlertDowntimeSchedule (this,
																		(ESEAlertDowntimeScheduleID)remoteConstruct,
																		initialDescriptor
																					);

				return alert;
			}

		/**
		 * Method allocateTypedConstructEvent creates an event for the given schedule.
		 *
		 * @param  eventID the event ID.
		 * @param  localConstruct the schedule the event is about.
		 * @return the new event.
		 */
		protected ThornhillConstructEvent allocateTypedConstructEvent (final int eventID, final AThornhillConstruct localConstruct)
			{
				// Every allocateTypedConstructEvent overload casts the construct to
				// ThornhillAlertDowntimeSchedule. Constructs passed in must therefore be ones made
				// by allocateThornhillConstruct.
				return new ThornhillAlertDowntimeScheduleEvent (eventID, (ThornhillAlertDowntimeSchedule)localConstruct);
			}

		/**
		 * Method allocateTypedConstructEvent creates an event carrying the current and previous descriptors.
		 *
		 * @param  eventID the event ID.
		 * @param  localConstruct the schedule the event is about.
		 * @param  currentDescriptor the current descriptor.
		 * @param  previousDescriptor the previous descriptor.
		 * @return the new event.
		 */
		protected ThornhillConstructEvent allocateTypedConstructEvent (final int eventID, final AThornhillConstruct localConstruct, 
      AlertDowntimeScheduleDescriptor currentDescriptor,  AlertDowntimeScheduleDescriptor previousDescriptor)
			{
				// Descriptors are passed on in the same current-then-previous order. Reversing
				// them at the call site would report the change backwards.
				return new ThornhillAlertDowntimeScheduleEvent (eventID, (ThornhillAlertDowntimeSchedule)localConstruct, currentDescriptor, previousDescriptor);
			}

		/**
		 * Method allocateTypedConstructEvent creates an event carrying the current and previous activation states.
		 *
		 * @param  eventID the event ID.
		 * @param  localConstruct the schedule the event is about.
		 * @param  currentActivationState the current activation state.
		 * @param  previousActivationState the previous activation state.
		 * @return the new event.
		 */
		public ThornhillConstructEvent allocateTypedConstructEvent (final int eventID, final AThornhillConstruct localConstruct, boolean currentActivationState, boolean previousActivationState)
			{
				// Unlike the descriptor overloads this one is public. The flags keep the
				// current-then-previous order.
				return new ThornhillAlertDowntimeScheduleEvent (eventID, (ThornhillAlertDowntimeSchedule)localConstruct, currentActivationState, previousActivationState);
			}
                /**
                 * Method allocateTypedConstructEvent creates an event carrying the activation and editable states.
                 *
                 * @param  eventID the event ID.
                 * @param  localConstruct the schedule the event is about.
                 * @param  currentActivationState the current activation state.
                 * @param  previousActivationState the previous activation state.
                 * @param  currentEditableState the current editable state.
                 * @param  previouslyEditableState the previous editable state.
                 * @return the new event.
                 */
                public ThornhillConstructEvent allocateTypedConstructEvent (final int eventID, final AThornhillConstruct localConstruct, boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previouslyEditableState)
                    {
                        // The activation pair comes before the editable pair, each current first.
                        // All are booleans, so the compiler cannot catch a misordering.
                        return new ThornhillAlertDowntimeScheduleEvent (eventID, (ThornhillAlertDowntimeSchedule)localConstruct, currentActivationState, previousActivationState, currentEditableState, previouslyEditableState);
                    }


		/**
		 * Method getStateServiceClass retrieves the Class of the associated stateService with this
		 * manager.
		 *
		 * @return the state service class.
		 */
		protected Class getStateServiceClass ()
			{
				// The returned Class is the remote service interface for schedules, not a local
				// implementation class.
				return IAlertDowntimeScheduleService.class;
			}

	  public ITimerService getTimerService() throws ServiceException, ConnectionException
	  {
		// No reference is kept, so every call asks the factory again through the main post office.
		// Service or connection failures reach the caller as the declared exceptions.
		return MessageServiceFactory2.getService (getMainPostOffice(), ITimerService.class);
	  }
				
		
		
		/**
		 * Method allocateTypedManagerEvent creates a manager event.
		 *
		 * @param  eventID the event ID.
		 * @return the new event.
		 */
		protected ThornhillGizmoEvent allocateTypedManagerEvent (final int eventID)
			{
				 // A manager-level event names no schedule, so only the event ID is supplied.
				 return new ThornhillAlertDowntimeScheduleEvent (eventID);
			}

		/**
		 * Method infoSubsystemStarting reports that the subsystem is starting.
		 */
		protected void infoSubsystemStarting ()
			{
				// Both subsystem messages are logged at verbose level, and their text comes from
				// localized keys rather than literals.
				getModuleFeedback ().verbose( getStringLocalizer ().IStringLocalizer_getLocalizedString ("Subsystem_Starting_Up_Message"));
			}

		/**
		 * Method infoSubsystemInitialized reports that the subsystem is initialized.
		 */
		protected void infoSubsystemInitialized ()
			{
				getModuleFeedback ().verbose (getStringLocalizer ().IStringLocalizer_getLocalizedString ("Subsystem_Initialized_Message"));
			}
	}
