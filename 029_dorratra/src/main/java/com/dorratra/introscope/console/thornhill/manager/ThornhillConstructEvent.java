/*
 * Carries a notification about a change to a construct. It adds current and previous
 * effective-activation and editable flags to the construct, ID and before/after descriptors that
 * ThornhillGizmoEvent stores. The constructors pass the construct and descriptors up to that
 * superclass, and the typed getters here cast them back to AThornhillConstruct, AESEConstructID
 * and D. The static filter selects, from a mixed batch of listener events, the construct events
 * whose construct a specifier tracks.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.util.event.AListenerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Superclass for all notifications of changes in Thornhill Constructs.
 */
public class ThornhillConstructEvent<D extends IDescriptor>
	extends ThornhillGizmoEvent
{	
	
	private static final long serialVersionUID = -9159171612448166376L;

	/**
	 * Only the two constructors that take booleans set the activation flags; every other
	 * constructor leaves both false.
	 */
	private boolean fCurrentActivationState; 
	private boolean fPreviousActivationState;
	
	/**
	 * Only the six-argument constructor sets the editable flags, so the five-argument one leaves
	 * both false.
	 */
	private boolean fCurrentEditableState;
	private boolean fPreviousEditableState;
	
	public ThornhillConstructEvent (ESEEvent serverEvent) {
		super(serverEvent);
	}
	
	public ThornhillConstructEvent (ESEEvent serverEvent, AThornhillConstruct localConstruct) {
		super(serverEvent, localConstruct);
	}
	
	public ThornhillConstructEvent (int classID, int eventID) {
		super(classID, eventID);
	}

	public ThornhillConstructEvent (int classID, int eventID, AESEConstructID constructID) {
		super(classID, eventID, constructID);
	}

	public ThornhillConstructEvent (int classID, int eventID, AThornhillConstruct localConstruct) {
		super(classID, eventID, localConstruct);
	}

	public ThornhillConstructEvent (int classID, int eventID, AThornhillConstruct localConstruct, D currentDescriptor) {
		super(classID, eventID, localConstruct, currentDescriptor);
	}	
	
	public ThornhillConstructEvent (int classID, int eventID, AThornhillConstruct localConstruct, D currentDescriptor, D previousDescriptor) {
		super(classID, eventID, localConstruct, currentDescriptor, previousDescriptor);
	}
	
	/**
	 * Records an activation change without descriptors, so the descriptor getters return null and
	 * both editable flags stay false.
	 */
	public ThornhillConstructEvent (int classID, int eventID, 
			AThornhillConstruct localConstruct, 
			boolean currentActivationState, 
			boolean previousActivationState) 
	{
			super (classID, eventID, localConstruct);
			fCurrentActivationState = currentActivationState;
			fPreviousActivationState = previousActivationState;
	}
	
	public ThornhillConstructEvent (int classID, int eventID, 
			AThornhillConstruct localConstruct, 
			boolean currentActivationState, 
			boolean previousActivationState,
			boolean currentEditableState, 
			boolean previousEditableState) 
	{
			super (classID, eventID, localConstruct);
			fCurrentActivationState = currentActivationState;
			fPreviousActivationState = previousActivationState;
			fCurrentEditableState = currentEditableState;
			fPreviousEditableState = previousEditableState;
	}
	
	/**
	 * The stored gizmo is cast to a construct. This returns null when the event was built without
	 * a local construct, for example by the classID/eventID constructor, the ID constructor or the
	 * plain ESEEvent constructor.
	 */
	public AThornhillConstruct getThornhillConstruct() {
		return (AThornhillConstruct) getThornhillGizmo();
	}
	
	/**
	 * Turns a missing construct into ConstructNotFoundException for callers that cannot go on
	 * without one.
	 */
	public AThornhillConstruct getThornhillConstructOrThrow()
		throws ConstructNotFoundException
	{
		AThornhillConstruct result = getThornhillConstruct();
		if (result == null) {
			throw new ConstructNotFoundException();
		} else {
			return result;
		}
	}

	
	/**
	 * The ID comes either from the constructor argument or from the local construct's getGizmoID.
	 * The ESEEvent-based constructors never set it, even when they are given a construct.
	 */
	public AESEConstructID getConstructID() {
		// The call returns null if we didn't set the field.
		return (AESEConstructID) getGizmoID();
	}
	
	/**
	 * The cast to D is unchecked, so a descriptor of the wrong type fails only where the caller
	 * uses the result as D. The same holds for the previous descriptor.
	 */
	public D getCurrentESEDescriptor() {
		return (D) getCurrentState();
	}
	
	public D getPreviousESEDescriptor() {
		return (D) getPreviousState();
	}
	
	public boolean getCurrentEffectiveActivationState() {
		return fCurrentActivationState;
	}

	public boolean getPreviousEffectiveActivationState() {
		return fPreviousActivationState;
	}
	
	public boolean getCurrentEditableState() {
		return fCurrentEditableState;
	}
	
	public boolean getPreviousEditableState() {
		return fPreviousEditableState;
	}	

	/**
	 * Returns the construct events whose construct matches the construct tracked by the specifier.
	 */
	public static Collection<ThornhillConstructEvent> getFilteredEvents(Collection<AListenerEvent> events, IConstructSpecifier constructSpecifier) {
		// Keeps the input order. Events that are not construct events are skipped, and events
		// without a local construct pass null to matchesTrackedConstruct.
		List<ThornhillConstructEvent> filteredEvents = new ArrayList<ThornhillConstructEvent>();
		for (AListenerEvent event : events) {
			if (event instanceof ThornhillConstructEvent) {
				ThornhillConstructEvent constructEvent = (ThornhillConstructEvent) event;
				if (constructSpecifier.matchesTrackedConstruct(constructEvent.getThornhillConstruct())) {
					filteredEvents.add(constructEvent);
				}
			}
		}
		return filteredEvents;
	}
}
