package com.dorratra.introscope.console.thornhill.manager.alertdowntime;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;

/**
 * Class ThornhillAlertDowntimeScheduleEvent represents an extension of the ThornhillConstructEvent
 * class for use in publishing events related to a ThornhillAlertDowntimeSchedule.
 */
public class ThornhillAlertDowntimeScheduleEvent extends ThornhillConstructEvent<AlertDowntimeScheduleDescriptor>
	{
	  /**
	   * Every constructor passes this constant as the first superclass argument. Changing it
	   * changes that value for all schedule events at once.
	   */
	  private static final int kClassAlertDowntimeEvent = 0;

		/**
		 * Constructs a ThornhillAlertDowntimeScheduleEvent for an unspecified AlertDowntimeSchedule.
		 *
		 * @param  alertDowntimeID the appropriate constant from IGizmoManagerEventListener.
		 */
		public ThornhillAlertDowntimeScheduleEvent (final int alertDowntimeID)
			{
				// Despite its name, alertDowntimeID takes the event-ID slot, the same position
				// eventID holds in the other event classes. It is not a schedule identifier.
				super (kClassAlertDowntimeEvent, alertDowntimeID);
			}

		/**
		 * Constructs a ThornhillAlertDowntimeScheduleEvent for the specified AlertDowntimeSchedule.
		 *
		 * @param  alertDowntimeID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertDowntime the AlertDowntimeSchedule object which corresponds to the event.
		 */
		public ThornhillAlertDowntimeScheduleEvent (final int alertDowntimeID, final ThornhillAlertDowntimeSchedule alertDowntime)
			{
				// Only the schedule is supplied. No descriptors or states travel with this event.
				super (kClassAlertDowntimeEvent, alertDowntimeID, alertDowntime);
			}

		/**
		 * Constructs a ThornhillAlertDowntimeScheduleEvent for the specified AlertDowntimeSchedule with the initial
		 * descriptor information.
		 *
		 * @param  alertDowntimeID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertDowntime the AlertDowntimeSchedule object which corresponds to the event.
		 * @param  initialDescriptor the descriptor describing the initial state of the given
		 *         AlertDowntimeSchedule.
		 */
		public ThornhillAlertDowntimeScheduleEvent (final int alertDowntimeID,
										  			 							final ThornhillAlertDowntimeSchedule alertDowntime,
										  			 							final AlertDowntimeScheduleDescriptor initialDescriptor)
			{
				// A single descriptor gives the initial state, so this form has no previous state.
				super (kClassAlertDowntimeEvent, alertDowntimeID, alertDowntime, initialDescriptor);
			}

		/**
		 * Constructs a ThornhillAlertDowntimeScheduleEvent for the specified AlertDowntimeSchedule with the old
		 * descriptor and the new descriptor information.
		 *
		 * @param  alertDowntimeID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertDowntime the AlertDowntimeSchedule object which corresponds to the event.
		 * @param  currentDescriptor the descriptor describing the current state of the given
		 *         AlertDowntimeSchedule.
		 * @param  previousDescriptor the descriptor describing the previous state of the given
		 *         AlertDowntimeSchedule.
		 */
		public ThornhillAlertDowntimeScheduleEvent (final int alertDowntimeID,
										  			 							final ThornhillAlertDowntimeSchedule alertDowntime,
										  			 							final AlertDowntimeScheduleDescriptor currentDescriptor,
                                                                            final AlertDowntimeScheduleDescriptor previousDescriptor)
			{
				// Order is current, then previous. Both share one type, so swapping them compiles
				// but reverses the reported change.
				super (kClassAlertDowntimeEvent, alertDowntimeID, alertDowntime, currentDescriptor, previousDescriptor);
			}
/**
		 * Constructs a ThornhillAlertDowntimeScheduleEvent for the specified AlertDowntimeSchedule with the
		 * current and previous activation states.
		 *
		 * @param  alertDowntimeID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertDowntime the AlertDowntimeSchedule object which corresponds to the event.
		 * @param  currentActivationState indicates whether the alert downtime is currently active or
		 * inactive.
		 * @param  previousActivationState indicates whether the alert downtime was active or
		 * inactive, in its previous state.
		 */
		public ThornhillAlertDowntimeScheduleEvent (final int alertDowntimeID,
                                      final ThornhillAlertDowntimeSchedule alertDowntime,
                                      boolean currentActivationState, boolean previousActivationState)
			{
				// The two activation flags are plain booleans passed through in
				// current-then-previous order. The compiler cannot detect a swap.
				super (kClassAlertDowntimeEvent, alertDowntimeID, alertDowntime, currentActivationState, previousActivationState);
			}

                /**
                 * Constructs a ThornhillAlertDowntimeScheduleEvent for the specified AlertDowntime.
		 *
		 * @param  alertDowntimeID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertDowntime the AlertDowntime object which corresponds to the event.
		 * @param  currentActivationState indicates whether the AlertDowntime is currently active in its bundle.
		 * @param  previousActivationState indicates whether the AlertDowntime was active in its bundle,
		 * in its previous state.
		 * @param  currentEditableState indicates whether the AlertDowntime is currently
		 * editable in its bundle.
		 * @param  previousEditableState previously indicated whether the AlertDowntime was editable
		 * in its bundle.
		 */
		public ThornhillAlertDowntimeScheduleEvent (final int alertDowntimeID,
		    final ThornhillAlertDowntimeSchedule alertDowntime,
		    boolean currentActivationState,
		    boolean previousActivationState,
		    boolean currentEditableState,
		    boolean previousEditableState)
			{
				// The activation pair precedes the editable pair, each ordered current then
				// previous, exactly as the superclass receives them.
				super (kClassAlertDowntimeEvent, alertDowntimeID, alertDowntime, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
			}

	}
