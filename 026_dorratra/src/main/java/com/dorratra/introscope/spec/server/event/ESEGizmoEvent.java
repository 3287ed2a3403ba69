package com.dorratra.introscope.spec.server.event;

import com.dorratra.introscope.spec.server.id.AESEGizmoID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the base class for ESEGizmo events
 *
 */
public class ESEGizmoEvent extends ESEEvent {

    private static final long serialVersionUID = 1319104135259367427L;

	/**
	 * Leaves the gizmo ID and both states null.
	 */
	public ESEGizmoEvent(int classID, int eventID) {
		super(classID, eventID);
	}

	/**
     * Public constructor for gizmo events, which always have an ID
     * @param aEventID the eventID 
     * @param aGizmoID the gizmoID 
     */
    public ESEGizmoEvent(int aClassID, int aEventID, AESEGizmoID aGizmoID) {
        // Chains through the two-argument constructor so that exactly one serial number is drawn.
        this(aClassID, aEventID);
        this.fGizmoID = aGizmoID;
    }
    
	/**
     * Public constructor for gizmo events, which always have an ID and a current state
     * @param aEventID the eventID 
     * @param aGizmoID the gizmoID 
     */
    public ESEGizmoEvent(int aClassID, int aEventID, AESEGizmoID aGizmoID, Object aCurrentState) {
        this(aClassID, aEventID);
        this.fGizmoID = aGizmoID;
        this.fCurrentState = aCurrentState;
    }

	/**
     * Public constructor for gizmo events, which always have an ID, a new state, and
     * possibly an old state
     * @param aEventID the eventID 
     * @param aGizmoID the gizmoID 
     */
    public ESEGizmoEvent(int aClassID, int aEventID, AESEGizmoID aGizmoID, Object aCurrentState, Object aOldState) {
        // aOldState may be null when no earlier state is known.
        this(aClassID, aEventID, aGizmoID);
        this.fCurrentState = aCurrentState;
        this.fPreviousState = aOldState;
    }

    /**
     * Convenience copy constructor
     * @param aRightSide the event to copy
     */
    public ESEGizmoEvent(ESEGizmoEvent aRightSide) {
        // The ID and both states are shared by reference, not copied.
        this(aRightSide.getClassID(), aRightSide.getEventID(), aRightSide.getGizmoID(), aRightSide.getCurrentState(), aRightSide.getPreviousState());
    }
    
    /**
     * Public default constructor for Serialization
     */
    public ESEGizmoEvent() {
    }

    /**
     * Returns the gizmo ID
     * @return the gizmo ID
     */
    public AESEGizmoID getGizmoID() {
        return fGizmoID;
    }

    /**
     * Returns the current state
     * @return the gizmo's new state
     */
    public Object getCurrentState() {
        return fCurrentState;
    }

    /**
     * Returns the previous state, which may not be known 
     * @return the gizmo's old state
     */
    public Object getPreviousState() {
        return fPreviousState;
    }

    /**
     * @param aEventID the eventID to convert to a code
     * @return the code as a string
     */
    static public String getEventIDString(int aEventID) {
        // This method hides ESEEvent.getEventIDString rather than overriding it, so
        // ESEEvent.toString still uses the ESEEvent version. It only names the generic IDs 1001 to
        // 1008.
        switch(aEventID) {
        case kModuleReset:
            return "kModuleReset";
        case 1002:
            return "kContainerRewindComplete";
        case 1003:
            return "kGizmoAvailable";
        case 1004:
            return "kGizmoDisappeared";
        case 1005:
            return "kGizmoStateChanged";
        case 1006:
            return "kGizmoReset";
        case 1007:
            return "kGizmoRewindComplete";
        case 1008:
            return "kServerGone";
        default:
            return Integer.toString(aEventID);
        }
    }
    
    @Override
    public String toString() {
        StringBuffer resultBuffer = new StringBuffer();
        
        // Example of what is appended for an initial-state event: " currentDescNull: false
        // oldDescNull: true".
        resultBuffer.append(super.toString());
        resultBuffer.append(" currentDescNull: ");
        resultBuffer.append(getCurrentState() == null);
        resultBuffer.append(" oldDescNull: ");
        resultBuffer.append(getPreviousState() == null);
        
        return resultBuffer.toString();
    }
        
    /**
     * Serialization code
     * @param aOutput output stream used to save this object
     * @exception IOException <code>IOException</code> thrown by the output stream
     */
    @Override
	public void writeExternal(ObjectOutput aOutput) throws IOException {
        super.writeExternal(aOutput);
        
        // Writes three objects in this order after the superclass fields. readExternal reads them
        // back in the same order.
        aOutput.writeObject(this.fGizmoID);
        aOutput.writeObject(this.fCurrentState);
        aOutput.writeObject(this.fPreviousState);
    }

    /**
     * Serialization code
     * @param aInput input stream used to read this object
     * @exception IOException <code>IOException</code> thrown by the input stream
     * @exception ClassNotFoundException thrown if unable to reconstruct an object serialized
     */
    @Override
	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException {
        super.readExternal(aInput);

        this.fGizmoID = (AESEGizmoID)aInput.readObject();
        // The state is read as a plain Object. The typed getters in subclasses cast it later.
        this.fCurrentState = aInput.readObject();
        this.fPreviousState = aInput.readObject();
    }

    /**
     * The gizmo ID
     */
    private AESEGizmoID fGizmoID;
    
    /**
     * The new state
     */
    private Object fCurrentState;
    
    /**
     * The old state
     */
    private Object fPreviousState;
}
