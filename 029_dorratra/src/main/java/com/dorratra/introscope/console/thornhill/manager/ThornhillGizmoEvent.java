/*
 * Adds to a server event the gizmo a notification concerns, its ID and optional current and
 * previous states. The constructors chain, each richer form calling the next smaller one: the
 * state constructors go through the gizmo constructor, which takes the ID from the gizmo's
 * getGizmoID before storing the gizmo itself.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;

/**
 * Base class for notification of state changes in Thornhill Console Gizmos.
 */

public class ThornhillGizmoEvent extends ThornhillEvent {

	private static final long serialVersionUID = 7211776598356505202L;
	
	private AESEGizmoID fGizmoID;
	private AThornhillGizmo fThornhillGizmo;
	
	/**
	 * Untyped here; ThornhillConstructEvent reads these as its current and previous descriptors.
	 */
	private Object fCurrentState; 
	private Object fPreviousState;
	
	/**
	 * Copy constructor.
	 */
	public ThornhillGizmoEvent (ESEEvent serverEvent) {
		super(serverEvent);
	}

	/**
	 * Unlike the classID constructors that take a gizmo, this one leaves fGizmoID null even though
	 * a gizmo is given.
	 */
	public ThornhillGizmoEvent (ESEEvent serverEvent, AThornhillGizmo localGizmo) {
		super(serverEvent);
		fThornhillGizmo = localGizmo;
	}
	
	public ThornhillGizmoEvent (int classID, int eventID) {
		super(classID, eventID);
	}

	public ThornhillGizmoEvent (int classID, int eventID, 
			AESEGizmoID gizmoID) {
		super(classID, eventID);
		fGizmoID = gizmoID;
	}
	
	public ThornhillGizmoEvent (int classID, int eventID, 
			AThornhillGizmo localGizmo) {
		// localGizmo must be non-null, because its ID is read here before the field is stored.
		this(classID, eventID, localGizmo.getGizmoID());
		fThornhillGizmo = localGizmo;
	}
	
	public ThornhillGizmoEvent (int classID, int eventID, AThornhillGizmo localGizmo, Object initialState)	{
		this(classID, eventID, localGizmo);
		fCurrentState = initialState;
	}
	
	public ThornhillGizmoEvent (int classID, int eventID, AThornhillGizmo localGizmo, Object initialState, Object previousState)	{
		this(classID, eventID, localGizmo, initialState);
		fPreviousState = previousState;
	}
	
	public AThornhillGizmo getThornhillGizmo() {
		return fThornhillGizmo;
	}
	
	/**
	 * Reports a missing gizmo as ConstructNotFoundException, the same exception the construct
	 * subclass uses.
	 */
	public AThornhillGizmo getThornhillGizmoOrThrow()
	throws ConstructNotFoundException
{
	AThornhillGizmo result = getThornhillGizmo();
	if (result == null) {
		throw new ConstructNotFoundException();
	} else {
		return result;
	}
}
	
	public AESEGizmoID getGizmoID() {
		return fGizmoID;
	}

	public Object getCurrentState() {
		return fCurrentState;
	}
	
	public Object getPreviousState() {
		return fPreviousState;
	}
}
