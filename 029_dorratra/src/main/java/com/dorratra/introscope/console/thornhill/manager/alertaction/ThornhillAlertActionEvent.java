package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;

/**
 * Class ThornhillAlertActionEvent represents an extension of the ThornhillConstructEvent
 * class for use in publishing events related to a ThornhillAlertAction.
 */
public class ThornhillAlertActionEvent extends ThornhillConstructEvent<AAlertActionDescriptor>
	{
		/** serialVersionUID - long constant identifying this serializable class */
		private static final long serialVersionUID = -1674427472307524748L;

		/**
		 * Constructs a ThornhillAlertActionEvent for an unspecified AlertAction.
		 *
		 * @param  eventID the appropriate constant from IGizmoManagerEventListener.
		 */
		public ThornhillAlertActionEvent (int eventID)
			{
				// Every constructor passes the same first argument, 1008, to the superclass, so
				// all events of this class carry one shared value. Change it in all six
				// constructors together or events from different constructors will disagree.
				super (1008, eventID);
			}

		/**
		 * Constructs a ThornhillAlertActionEvent for the specified AlertAction.
		 *
		 * @param  eventID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertAction the AlertAction object which corresponds to the event.
		 */
		public ThornhillAlertActionEvent (int eventID, ThornhillAlertAction alertAction)
			{
				// Only the alert action is supplied here, with no descriptors or states. Use one
				// of the later forms when listeners need to see what changed.
				super (1008, eventID, alertAction);
			}

		/**
		 * Constructs a ThornhillAlertActionEvent for the specified AlertAction with the initial
		 * descriptor information.
		 *
		 * @param  eventID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertAction the AlertAction object which corresponds to the event.
		 * @param  initialDescriptor the descriptor describing the initial state of the given
		 *         AlertAction.
		 */
		public ThornhillAlertActionEvent (int eventID,
										 			ThornhillAlertAction alertAction,
										  			AAlertActionDescriptor initialDescriptor)
			{
				// One descriptor is given, for the initial state, so this form has no previous
				// state to compare against.
				super (1008, eventID, alertAction, initialDescriptor);
			}

		/**
		 * Constructs a ThornhillAlertActionEvent for the specified AlertAction with the old
		 * descriptor and the new descriptor information.
		 *
		 * @param  eventID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertAction the AlertAction object which corresponds to the event.
		 * @param  currentDescriptor the descriptor describing the current state of the given
		 *         AlertAction.
		 * @param  previousDescriptor the descriptor describing the previous state of the given
		 *         AlertAction.
		 */
		public ThornhillAlertActionEvent (int eventID,
											 		ThornhillAlertAction alertAction,
													AAlertActionDescriptor currentDescriptor,
													AAlertActionDescriptor previousDescriptor)
			{
				// Order is current, then previous. Both have the same type, so a swapped call
				// still compiles but shows listeners the change reversed.
				super (1008, eventID, alertAction, currentDescriptor, previousDescriptor);
			}
		/**
		 * Constructs a ThornhillAlertActionEvent for the specified AlertAction with the current
		 * and previous activation states.
		 *
		 * @param  eventID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertAction the AlertAction object which corresponds to the event.
		 * @param  currentActivationState indicates whether the alert action is currently active or
		 * inactive.
		 * @param  previousActivationState indicates whether the alert action was active or
		 * inactive, in its previous state.
		 */
		public ThornhillAlertActionEvent (int eventID,
												ThornhillAlertAction alertAction,
												boolean currentActivationState,
												boolean previousActivationState)
			{
				// Both flags are plain booleans, so the compiler cannot catch a swapped
				// current/previous pair. Keep current first.
				super (1008, eventID, alertAction, currentActivationState, previousActivationState);
			}

                /**
                 * Constructs a ThornhillAlertActionEvent for the specified AlertAction.
		 *
		 * @param  eventID the appropriate constant from IGizmoManagerEventListener.
		 * @param  alertAction the AlertAction object which corresponds to the event.
		 * @param  currentActivationState indicates whether the AlertAction is currently active in its bundle.
		 * @param  previousActivationState indicates whether the AlertAction was active in its bundle,
		 * in its previous state.
		 * @param  currentEditableState indicates whether the AlertAction is currently
		 * editable in its bundle.
		 * @param  previousEditableState previously indicated whether the AlertAction was editable
		 * in its bundle.
		 */
		public ThornhillAlertActionEvent (int eventID,
												ThornhillAlertAction alertAction,
												boolean currentActivationState,
												boolean previousActivationState,
												boolean currentEditableState,
												boolean previousEditableState)
			{
				// The activation pair comes first and the editable pair second, each ordered
				// current then previous. All four are booleans, so any misordering compiles
				// silently.
				super (1008, eventID, alertAction, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
			}

		/**
		 * Retrieves the ESEAlertActionID associated with this ThornhillAlertActionEvent.
		 *
		 * @return the ESEAlertActionID constructID associated with this ThornhillAlertActionEvent.
		 */
		public ESEAlertActionID getAlertActionID ()
			{
				// The cast throws ClassCastException if the stored construct ID is of any type
				// other than ESEAlertActionID.
				return (ESEAlertActionID)getConstructID ();
			}

		/**
		 * Retrieves the current descriptor of the AlertAction associated with this event.
		 *
		 * @return the AAlertActionDescriptor describing the current state of the AlertAction (or null,
		 * if it wasn't present in the event.)
		 */
		public AAlertActionDescriptor getCurrentAlertActionDescriptor ()
			{
				return getCurrentESEDescriptor ();
			}

		/**
		 * Retrieves the previous descriptor of the AlertAction associated with this event.
		 *
		 * @return the AAlertActionDescriptor describing the previous state of the
		 * AlertAction (or null, if it wasn't present in the event.)
		 */
		public AAlertActionDescriptor getPreviousAlertActionDescriptor ()
			{
				return getPreviousESEDescriptor ();
			}

		/**
		 * Retrieves the ThornhillAlertAction associated with this event.
		 *
		 * @return the ThornhillAlertAction which corresponds to the event.
		 */
		public ThornhillAlertAction getThornhillAlertAction ()
			{
				// The constructors here accept only ThornhillAlertAction, so a construct stored
				// through them satisfies this cast.
				return (ThornhillAlertAction)getThornhillConstruct ();
			}
	}
