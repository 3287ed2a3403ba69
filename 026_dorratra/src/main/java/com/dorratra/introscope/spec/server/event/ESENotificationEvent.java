package com.dorratra.introscope.spec.server.event;

import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Event for notifications that the ESE gets asked to send out, such as alert triggers.
 *
 */
public class ESENotificationEvent extends ESEEvent {

    private static final long serialVersionUID = -2373264868854323763L;

	/**
	 * Event ID for a triggered alert notification.
	 */
	public static final int kNotifyAlertTriggered = 8010;

	
	/**
	 * Localizable message for kNotifyAlertTriggered events.
	 */
	private ILocalizableMessage fNotificationMessage;
	
	/**
	 * If this event is meant to be a test, this will be true. If we should actually go off and execute the notification
	 * content, then false. 
	 */
	private boolean fIsTest;

	/**
     * Sets up the message and the test flag.
     * 
     * @param aNotificationMessage the notification message
     * @param isTest true if the notification is a test
     */
    public ESENotificationEvent (ILocalizableMessage aNotificationMessage, boolean isTest) {
        // The class and event ID are fixed, so this event always reports kNotifyAlertTriggered.
        super(kClassNotificationEvent, kNotifyAlertTriggered);
        this.fNotificationMessage = aNotificationMessage;
    	this.fIsTest = isTest;
    }
    
    
    /**
     * Public default constructor for Serialization
     */
    public ESENotificationEvent() {
    }

    /**
     * Returns the notification message
     * 
     * @return the notification message
     */
    public ILocalizableMessage getNotificationMessage() {
        return fNotificationMessage;
    }

    /**
     * Returns the value given to the constructor or read from the stream. It is false on a
     * default-constructed event that has not been read yet.
     */
    public boolean isTest() { 
    	return fIsTest; 
    }
    
    /**
     * Serialization code
     * 
     * @param aOutput output stream used to save this object
     * 
     * @exception IOException <code>IOException</code> thrown by the output stream
     */
    @Override
	public void writeExternal(ObjectOutput aOutput) throws IOException {
        super.writeExternal(aOutput);
        // Writes the message object first and then the boolean. readExternal must read them in the
        // same order, or the stream is misread.
        aOutput.writeObject(fNotificationMessage);
        aOutput.writeBoolean(this.fIsTest);
    }

    /**
     * Serialization code
     * 
     * @param aInput input stream used to read this object
     * 
     * @exception IOException <code>IOException</code> thrown by the input stream
     * @exception ClassNotFoundException thrown if unable to reconstruct an object serialized
     */
    @Override
	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException {
        super.readExternal(aInput);

        fNotificationMessage = (ILocalizableMessage)aInput.readObject();
        // Read after the message to match the write order.
        this.fIsTest = aInput.readBoolean();
       
    }

}
