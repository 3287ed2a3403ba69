package com.dorratra.introscope.extensions.shared.alertactions;

import com.dorratra.introscope.core.alertactions.common.properties.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An SendSMTPMailActionDescriptor is a wrapper of metadata containing information
 * for constructing an SMTPMailCommand object.
 */
public class SendSMTPMailActionDescriptor extends AAlertActionDescriptor {
	/**
	 * Changing this value makes previously written streams of this class unreadable.
	 */
	private static final long serialVersionUID = -2178264967977610780L;
	/**
	 * Type name handed to every super constructor that takes one, tying these descriptors to the
	 * SMTP mail action.
	 */
	public static final String kSendSMTPMailActionName = "SendSMTPMailAction";

    /**
     * constructors
     * @exception BadlyFormedNameException Incoming name is bad.
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     **/
    public SendSMTPMailActionDescriptor (LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID,
                                         String sender, String recipient,
                                         String SMTPHost, boolean sendShortMessage)
                                         throws BadlyFormedNameException, ESEDescriptorException {
        // The super call must come first: validation below reads isIndividuallyActive() and
        // getName(), which depend on the state set here.
        super (name, initiallyActive, moduleID, kSendSMTPMailActionName);
        validateAndInitialize (sender, recipient, SMTPHost, sendShortMessage);
    }
    
    public SendSMTPMailActionDescriptor (String name, boolean initiallyActive, ESEModuleID moduleID,
            String sender, String recipient,
            String SMTPHost, boolean sendShortMessage)
            throws BadlyFormedNameException, ESEDescriptorException {
    	super (name, initiallyActive, moduleID, kSendSMTPMailActionName);
    	validateAndInitialize (sender, recipient, SMTPHost, sendShortMessage);
    }


    /**
     * Convenience constructors so bootstrap descriptors and zombies are easier to create.
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
    public SendSMTPMailActionDescriptor (ESEBootstrapDescriptor bootstrapDescriptor, String sender, String recipient,
                                         String SMTPHost, boolean sendShortMessage)
                                         throws ESEDescriptorException {
        super (bootstrapDescriptor, kSendSMTPMailActionName);

        validateAndInitialize (sender, recipient, SMTPHost, sendShortMessage);
    }

    /**
     * Constructor for bootstrapping an alertAction descriptor
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
    public SendSMTPMailActionDescriptor (ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException {
        // Placeholder values are non-empty, so a bootstrap descriptor passes validation even when
        // it is active.
        this (bootstrapDescriptor, "sender@host.domain", "recipient@host.domain", "myMailServer.host.domain", false);
    }


    /**
     * Constructor for cloning an SendSMTPMailActionDescriptor object into a new bootstrap descriptor
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
    public SendSMTPMailActionDescriptor (ESEBootstrapDescriptor bootstrapDescriptor,
                                         SendSMTPMailActionDescriptor toClone) throws ESEDescriptorException {
        // Goes through the validating constructor, so an active descriptor built from a clone with
        // a null or empty field throws ESEDescriptorException.
        this (bootstrapDescriptor, toClone.getSender(), toClone.getRecipient(),
              toClone.getSMTPHost(), toClone.getSendShortMessage());
    }


    /**
     * Copy constructor
     */
    SendSMTPMailActionDescriptor (SendSMTPMailActionDescriptor toClone) {
        // Copy paths call initialize directly and skip validation; the mail fields are taken from
        // toClone as they stand.
        super (toClone);
        initialize (toClone.getSender(), toClone.getRecipient(), 
                toClone.getSMTPHost(), toClone.getSendShortMessage());
    }


    /**
     * Renaming copy constructor
     * @exception BadlyFormedNameException Newly supplied name is not well formed
     */
    public SendSMTPMailActionDescriptor (LocalizedStringMap newName, SendSMTPMailActionDescriptor toClone)
                                            throws BadlyFormedNameException {
        // Only the new name is checked, by super; the mail fields are copied without validation.
        super (newName, toClone);
        initialize (toClone.getSender(), toClone.getRecipient(), 
                toClone.getSMTPHost(), toClone.getSendShortMessage());
    }


    /**
     * Renaming copy constructor
     * @exception BadlyFormedNameException Newly supplied name is not well formed
     */
    public SendSMTPMailActionDescriptor (String newName, SendSMTPMailActionDescriptor toClone)
                                            throws BadlyFormedNameException {
        super (newName, toClone);
        initialize (toClone.getSender(), toClone.getRecipient(), 
                toClone.getSMTPHost(), toClone.getSendShortMessage());
    }


    /**
     * Remote copy constructor
     */
    public SendSMTPMailActionDescriptor (ESEModuleID newOwningModuleID, SendSMTPMailActionDescriptor toClone) {
        // Only the owning module changes; the mail fields are copied unvalidated.
        super (newOwningModuleID, toClone);
        initialize (toClone.getSender(), toClone.getRecipient(), 
                toClone.getSMTPHost(), toClone.getSendShortMessage());
    }


    /**
     * Empty constructor required by ESE.
     */
    public SendSMTPMailActionDescriptor () {
        // Leaves every mail field null and false until readExternal fills them.
        super();
    }


    //------------------------------------------------------------------------//
    //------ Overriden methods from AESEDescriptor ---------------------------//
    //------------------------------------------------------------------------//
    /**
     * Produces a clone of the receiver.
     */
    public AESEDescriptor generateSafeClone() {
        return new SendSMTPMailActionDescriptor (this);
    }


    /**
     * Produces a clone of the receiver with a changed name
     * @exception BadlyFormedNameException the new name is bad
     */
    public AESEDescriptor generateSafeClone (LocalizedStringMap newName)
            throws BadlyFormedNameException {
        return new SendSMTPMailActionDescriptor (newName, this);
    }


    /**
     * Produces a clone of the receiver with a changed name
     * @exception BadlyFormedNameException the new name is bad
     */
    public AESEDescriptor generateSafeClone (String newName)
            throws BadlyFormedNameException {
        // Wraps the name and uses the map-based renaming constructor rather than the String-based
        // one.
        return new SendSMTPMailActionDescriptor (new LocalizedStringMap(newName), this);
    }


    /**
     * Produces a clone of the receiver with a changed owner
     */
    public AESEBundledDescriptor generateSafeClone (ESEModuleID newOwningModuleID) {
        return new SendSMTPMailActionDescriptor (newOwningModuleID, this);
    }

    //------------------------------------------------------------------------//
    //------ Implemented methods from ABundledDescriptor ---------------------//
    //------------------------------------------------------------------------//

    public IBundledDescriptorFactory<? extends AAlertActionDescriptor> getDescriptorFactory() {
        // A new factory instance is returned on every call.
        return new SendSMTPMailActionDescriptorFactory();
    }

    //------------------------------------------------------------------------//
    //------ public methods  -------------------------------------------------//
    //------------------------------------------------------------------------//
    public String getSender() {
        return fSender;
    }


    public String getRecipient() {
        return fRecipient;
    }


    public String getSMTPHost() {
        return fSMTPHost;
    }
    
    public boolean getSendShortMessage(){
    	return fSendShortMessage;
    }


    /**
     * Convert into a readable string format.
     *
     * @return String.  The string of the form: "[from: <sender>] [to:<recipient>] [using SMTP host: <SMTPHost>]"
     */
    public String toString() {
        // Null fields print as "null", e.g. "from: null to: a@b using SMTP host: h".
        return "from: " + getSender() + " to: " + getRecipient() + " using SMTP host: " + getSMTPHost();
    }


    //------------------------------------------------------------------------//
    //------ private methods -------------------------------------------------//
    //------------------------------------------------------------------------//

    /**
     * For opened descriptors, verify that the sender, recipient, and SMTPHost are valid (non-null, non-empty),
     * then initialize.
     */
    private void validateAndInitialize (String sender, String recipient, String SMTPHost, boolean sendShortMessage) 
                                                throws ESEDescriptorException {
        //validate arguments, but only if open.
        if (isIndividuallyActive() && ((sender == null) || (sender.length() == 0))) {
            // Checks run only for an individually active descriptor, in the order sender,
            // recipient, host; the first null or empty one throws. The localizable message names
            // which field is missing. Inactive descriptors may keep null or empty values.
            ILocalizableMessage message = new FormattedLocalizableMessage("SMTPMailCommand_Has_No_Sender_Error", getName(), false);
            throw new ESEDescriptorException (Messages.getString("SendSMTPMailActionDescriptor.ActiveEmailAlarmSenderError_Log"), 
                                              message);
        }
        else if (isIndividuallyActive() && ((recipient == null) || (recipient.length() == 0))) {
            ILocalizableMessage message = new FormattedLocalizableMessage("SMTPMailCommand_Has_No_Recipient_Error", getName(), false);
            throw new ESEDescriptorException (Messages.getString("SendSMTPMailActionDescriptor.ActiveEmailAlarmSenderError_Log"), 
                                              message);
        }
        else if (isIndividuallyActive() && ((SMTPHost == null) || (SMTPHost.length() == 0))) {
            ILocalizableMessage message = new FormattedLocalizableMessage("SMTPMailCommand_Has_No_SMTPHost_Error", getName(), false);
            throw new ESEDescriptorException (Messages.getString("SendSMTPMailActionDescriptor.ActiveEmailAlarmSenderError_Log"), 
                                              message);
        }
        
        //initialize if the arguments are valid
        initialize (sender, recipient, SMTPHost, sendShortMessage);
    }


    /**
     * Assigns without any checks; used directly by the copy constructors.
     */
    private void initialize (String sender, String recipient, String SMTPHost, boolean sendShortMessage) {
        fSender = sender;
        fRecipient = recipient;
        fSMTPHost = SMTPHost;
        fSendShortMessage = sendShortMessage;
    }

    /**
     * Writes the receiver to the specified <code>ObjectOutput</code> stream.
     * 
     * @param out The output stream to which the descriptor should be written.
     * @exception IOException Output exception
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Super state is written first, then sender, recipient, host and flag; readExternal must
        // read in exactly this order.
        super.writeExternal (out);
        out.writeObject (fSender);
        out.writeObject (fRecipient);
        out.writeObject (fSMTPHost);
        out.writeBoolean(fSendShortMessage);
    }

    /**
     * Initializes the receiver with the contents of the specified <code>ObjectInput</code> stream.
     * 
     * @param in The input stream from which the descriptor should read.
     * 
     * @exception IOException Output exception
     * @exception ClassNotFoundException Class cannot be found
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal's order; reordering either side corrupts the fields read back.
        super.readExternal (in);
        fSender = (String) in.readObject();
        fRecipient = (String) in.readObject();
        fSMTPHost = (String) in.readObject();
        fSendShortMessage = in.readBoolean();
    }


    //------------------------------------------------------------------------//
    //------ private attributes ----------------------------------------------//
    //------------------------------------------------------------------------//
    private String fSender;
    private String fRecipient;
    private String fSMTPHost;
    private boolean fSendShortMessage;
}
