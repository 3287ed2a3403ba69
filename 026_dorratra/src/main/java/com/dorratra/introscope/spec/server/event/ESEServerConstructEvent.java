/*
 * Server-side event about one construct, carrying the construct's ID and descriptors through the
 * ESEGizmoEvent base, plus four flags for the current and previous activation and editable states.
 * Each constructor that takes a construct reads its ID through getConstructID, so the construct
 * must be non-null there. Only the eight-argument form sets the flags; the others leave them
 * false. The copy constructor goes through the five-argument form and then copies the flags. On
 * the wire the base data is followed by the four flags in a fixed order, and the construct
 * reference is dropped.
 */
package com.dorratra.introscope.spec.server.event;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Representation of a construct event on the server. This event also travels over
 * the wire.
 * @param <C> the type of the tracked construct
 */

public class ESEServerConstructEvent<C extends IConstruct> extends ESEGizmoEvent 
{
	private static final long serialVersionUID = 4987346078231898085L;

	private boolean fCurrentActivationState;
	private boolean fPreviousActivationState;
	private boolean fCurrentEditableState;
	private boolean fPreviousEditableState;

	/**
	 * Held only locally. After readExternal runs on an instance built by the no-argument
	 * constructor this stays null, so getTrackedConstruct returns null on the receiving side.
	 */
	private C fConstruct;
	
	public ESEServerConstructEvent(int classID, int eventID)
	{
		super(classID, eventID);
	}
	
	public ESEServerConstructEvent(int classID, int eventID, C construct)
	{
		super(classID,eventID,construct.getConstructID());
		fConstruct = construct;
	}
	
	// for changes that are not a part of the Descriptor but manage rather the container
	public ESEServerConstructEvent(int classID,
					int eventID, 
					C construct, 
					IDescriptor currentDescriptor,
					boolean newActivationState,
					boolean previousActivationState,
					boolean newEditableState,
					boolean previousEditableState) 
	{
		super(classID,eventID, construct.getConstructID(), currentDescriptor);
	
		fCurrentActivationState = newActivationState;
		fPreviousActivationState = previousActivationState;
		fCurrentEditableState = newEditableState;
		fPreviousEditableState = previousEditableState;
		fConstruct = construct;
	}
	
	public ESEServerConstructEvent(int classID,
					int eventID, 
					C construct, 
					IDescriptor currentDescriptor) 
	{
		super(classID,eventID, construct.getConstructID(), currentDescriptor);
		fConstruct = construct;
	}
	
	public ESEServerConstructEvent(int classID,
					int eventID, 
					C construct, 
					IDescriptor currentDescriptor,
					IDescriptor previousDescriptor)
	{
		super(classID,eventID, construct.getConstructID(), currentDescriptor, previousDescriptor);	
		fConstruct = construct;
	}
    
	/**
	 * Copies references, not the construct or descriptors themselves, and passes on both
	 * descriptors exactly as the source's getters return them.
	 */
	public ESEServerConstructEvent(ESEServerConstructEvent<C> eventToCopy) {
	    this(eventToCopy.getClassID(), eventToCopy.getEventID(), eventToCopy.getTrackedConstruct(), eventToCopy.getCurrentESEDescriptor(), eventToCopy.getPreviousESEDescriptor());
	    fCurrentActivationState = eventToCopy.fCurrentActivationState;
	    fPreviousActivationState = eventToCopy.fPreviousActivationState;
	    fCurrentEditableState = eventToCopy.fCurrentEditableState;
	    fPreviousEditableState = eventToCopy.fPreviousEditableState;
	}

	/**
	 * Externalizable deserialization creates the instance through this constructor and then calls
	 * readExternal to fill it.
	 */
	public ESEServerConstructEvent()
	{
	}

	public C getTrackedConstruct() 
	{
		return fConstruct;	
	}

	/**
	 * The cast throws ClassCastException if the base holds a gizmo ID that is not a construct ID.
	 */
	public AESEConstructID getConstructID() 
	{
		return (AESEConstructID)getGizmoID();
	}
	
	public IDescriptor getCurrentESEDescriptor() 
	{
		return (IDescriptor)getCurrentState();
	}
	
	public IDescriptor getPreviousESEDescriptor() 
	{
		return (IDescriptor)getPreviousState();
	}
	
	public boolean getCurrentEffectiveActivationState() 
	{
		return fCurrentActivationState;
	}
	
	public boolean getPreviousEffectiveActivationState() 
	{
		return fPreviousActivationState;
	}
	
	public boolean getCurrentEditableState() 
	{
		return fCurrentEditableState;
	}
	
	public boolean getPreviousEditableState() 
	{
		return fPreviousEditableState;
	}
        
        /*
         * The tracked construct itself is not written; only the event data
         * and the activation and editable states are.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            out.writeBoolean(fCurrentActivationState);
            out.writeBoolean(fPreviousActivationState);
            out.writeBoolean(fCurrentEditableState);
            out.writeBoolean(fPreviousEditableState);
        }
        
        /**
         * Reads the four flags after the base data, in exactly the order writeExternal writes
         * them; changing one order without the other shifts every flag.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
            super.readExternal(in);
            fCurrentActivationState = in.readBoolean();
            fPreviousActivationState = in.readBoolean();  
            fCurrentEditableState = in.readBoolean();
            fPreviousEditableState = in.readBoolean();
        }
}
