package com.dorratra.introscope.extensions.shared.alertactions;

import com.dorratra.introscope.core.alertactions.common.properties.Messages;
import com.dorratra.introscope.extensions.shared.alertactions.schema.ShellCommandData;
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
 * An ShellCommandActionDescriptor is a wrapper of metadata containing information
 * for constructing an ShellCommandCommand object.
 *
 * ShellCommandActionDescriptors are used with factories in conjunction with ShellCommandCommands.
 */
public class ShellCommandActionDescriptor extends AAlertActionDescriptor{
	/**
	 * Changing this value makes previously written streams of this class unreadable.
	 */
	private static final long serialVersionUID = -7158329167916700239L;
	/**
	 * Type name handed to every super constructor that takes one.
	 */
	public static final String kShellCommandActionName="ShellCommandAction";
	
    /**
     * constructors
     * @exception BadlyFormedNameException Incoming name is bad.
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
	public ShellCommandActionDescriptor (LocalizedStringMap name, boolean initiallyActive, ESEModuleID remoteModuleID, ShellCommandData shellCommandData)
    		throws BadlyFormedNameException, ESEDescriptorException {
    	// The super call must come first: validation reads isIndividuallyActive() and getName(),
    	// which depend on the state set here.
    	super(name, initiallyActive, remoteModuleID, kShellCommandActionName);
    	validateAndInitialize(shellCommandData);
    }
	
    public ShellCommandActionDescriptor (String name, boolean initiallyActive, ESEModuleID remoteModuleID, ShellCommandData shellCommandData)
    		throws BadlyFormedNameException, ESEDescriptorException {
    	super(name, initiallyActive, remoteModuleID, kShellCommandActionName);
    	validateAndInitialize(shellCommandData);
    }

    /**
     * Convenience constructors so bootstrap descriptors and zombies are easier to create.
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
    public ShellCommandActionDescriptor (ESEBootstrapDescriptor bootstrapDescriptor, ShellCommandData shellCommandData) 
    		throws ESEDescriptorException {
        super(bootstrapDescriptor, kShellCommandActionName);
        validateAndInitialize(shellCommandData);
    }

    /**
     * Convenience constructors so bootstrap descriptors and zombies are easier to create.
     *
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
    public ShellCommandActionDescriptor (ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException {
        // The placeholder command is non-empty and carries PASS_TEXT_TO_SHELL, so a bootstrap
        // descriptor passes validation and forwards message text.
        this(bootstrapDescriptor, new ShellCommandData("shellCommand", ShellCommandData.ParameterType.PASS_TEXT_TO_SHELL));
    }

    /**
     * Constructor for cloning an ShellCommandActionDescriptor object into a new bootstrap descriptor
     * @exception ESEDescriptorException Descriptor cannot be constructed.
     */
    public ShellCommandActionDescriptor (ESEBootstrapDescriptor bootstrapDescriptor, ShellCommandActionDescriptor toClone) 
    		throws ESEDescriptorException {
        // Validates against toClone's data. The new descriptor holds the same ShellCommandData
        // instance, so changes to it show in both.
        this (bootstrapDescriptor, toClone.getShellCommandData());
    }

    /**
     * Copy constructor
     */
    ShellCommandActionDescriptor (ShellCommandActionDescriptor toClone) {
        super (toClone);
        // Skips validation and stores the same ShellCommandData reference as toClone.
        initialize (toClone.getShellCommandData());
    }

    /**
     * Renaming copy constructor
     * @exception BadlyFormedNameException Newly supplied name is not well formed
     */
    public ShellCommandActionDescriptor (LocalizedStringMap newName, ShellCommandActionDescriptor toClone)
    		throws BadlyFormedNameException {
    	super (newName, toClone);
    	initialize (toClone.getShellCommandData());
    }

    public ShellCommandActionDescriptor (String newName, ShellCommandActionDescriptor toClone)
    		throws BadlyFormedNameException {
    	// Only the name is checked, by super; the command data is shared with toClone without
    	// validation.
    	super (newName, toClone);
    	initialize (toClone.getShellCommandData());
    }

    /**
     * Remote copy constructor
     */
    public ShellCommandActionDescriptor (ESEModuleID newOwningModuleID, ShellCommandActionDescriptor toClone) {
        super (newOwningModuleID, toClone);
        // Only the owning module changes; the command data reference is shared unvalidated.
        initialize (toClone.getShellCommandData());
    }

    /**
     * Empty constructor required by ESE.
     */
    public ShellCommandActionDescriptor() {
        // fShellCommandData stays null until readExternal runs, so getCommandString,
        // shouldPassMessageTextToShellCommand and toString throw NullPointerException before then.
        super();
    }

    //------------------------------------------------------------------------//
    //------ Overriden methods from AESEDescriptor ---------------------------//
    //------------------------------------------------------------------------//
    /**
     * Produces a clone of the receiver.
     */
    public AESEDescriptor generateSafeClone () {
        return new ShellCommandActionDescriptor(this);
    }

    /**
     * Produces a clone of the receiver with a changed name
     * @exception BadlyFormedNameException the new name is bad
     */
    public AESEDescriptor generateSafeClone (LocalizedStringMap newName) 
    		throws BadlyFormedNameException {
        return new ShellCommandActionDescriptor(newName, this);
    }

    /**
     * Produces a clone of the receiver with a changed name
     * @exception BadlyFormedNameException the new name is bad
     */
    public AESEDescriptor generateSafeClone (String newName)  
    		throws BadlyFormedNameException {
    	// Unlike the SMTP descriptor, passes the String name straight to the String-based renaming
    	// constructor.
    	return new ShellCommandActionDescriptor(newName, this);
    }

    /**
     * Produces a clone of the receiver with a changed owner
     */
    public AESEBundledDescriptor generateSafeClone (ESEModuleID newOwningModuleID) {
        return new ShellCommandActionDescriptor (newOwningModuleID, this);
    }

    //------------------------------------------------------------------------//
    //------ Implemented methods from ABundledDescriptor ---------------------//
    //------------------------------------------------------------------------//
    public IBundledDescriptorFactory<? extends AAlertActionDescriptor> getDescriptorFactory() {
        // A new factory instance is returned on every call.
        return new ShellCommandActionDescriptorFactory();
    }

    //------------------------------------------------------------------------//
    //------ public methods  -------------------------------------------------//
    //------------------------------------------------------------------------//

    public ShellCommandData getShellCommandData() {
    	return fShellCommandData;
    }
    
    public String getCommandString (){
    	return fShellCommandData.getShellCommand();
    }
    
    public boolean shouldPassMessageTextToShellCommand (){
    	// True only when the parameter set contains PASS_TEXT_TO_SHELL; any other parameter types
    	// are ignored here.
    	return fShellCommandData.getParameters().contains(ShellCommandData.ParameterType.PASS_TEXT_TO_SHELL);
    }

    /**
     * Convert into a readable string format.
     *
     * @return String. The shell command string.
     */
    public String toString() {
        // Shows only the command; a null command prints as "null".
        return getCommandString();
    }

    //------------------------------------------------------------------------//
    //------ private methods -------------------------------------------------//
    //------------------------------------------------------------------------//
    private void validateAndInitialize(ShellCommandData shellCommandData) 
    		throws ESEDescriptorException {

    	//validate arguments, but only if open.
    	String commandString = shellCommandData.getShellCommand();
    	// shellCommandData is dereferenced above before the active check, so null data throws
    	// NullPointerException even for an inactive descriptor. Only an active one must have a
    	// non-null, non-empty command.
    	if (isIndividuallyActive() && ((commandString == null) || (commandString.length() == 0))){
    		ILocalizableMessage message = new FormattedLocalizableMessage("ShellCommandAction_Has_No_Input_ShellCommand_Error", getName(), false);
    		throw new ESEDescriptorException (Messages.getString("ShellCommandActionDescriptor.ActiveShellAlarmCommandError_Log"), message);
        }

    	//initialize if the arguments are valid
    	initialize(shellCommandData);
    }

    private void initialize (ShellCommandData shellCommandData){
    	// Stores the reference as given, with no copy and no checks.
    	fShellCommandData = shellCommandData;
    }

    /**
     * Writes the receiver to the specified <code>ObjectOutput</code> stream.
     * 
     * @param out The output stream to which the descriptor should be written.
     *
     * @exception IOException Output exception
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Super state goes first, then the command data; readExternal must read back in the same
        // order.
        super.writeExternal(out);
        
        out.writeObject (fShellCommandData);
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
        super.readExternal(in);

        // Mirrors writeExternal's order; the cast fails with ClassCastException if the stream
        // holds another type.
        fShellCommandData = (ShellCommandData)in.readObject();
    }
    
    //------------------------------------------------------------------------//
    //------ private attributes ----------------------------------------------//
    //------------------------------------------------------------------------//
    private ShellCommandData fShellCommandData;
}
