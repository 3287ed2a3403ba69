package com.dorratra.introscope.spec.server.event;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Server construct event that also carries the domain (and, for changes, the old domain)
 * the event was delivered to, along with the event converter in charge of it.
 *
 * @param <C> the class of construct that this event keeps a reference to
 */
public class ESEDomainAwareServerConstructEvent<C extends IDomainAwareConstruct> 
				extends ESEServerConstructEvent<C> {

    private static final long serialVersionUID = -3178399603721486518L;

    /**
     * Domain handle to which the event got delivered. This field is transient.
     */
	private transient IDomain fDomain;
	
	/**
	 * Previous domain handle, for events describing a change. This field is transient.
	 */
	private transient IDomain fOldDomain;

	/**
	 * Domain ID to which the event got delivered.
	 */
	private ESEDomainID fDomainID;
	
	/**
	 * Previous domain ID, for events describing a change.
	 */
	private ESEDomainID fOldDomainID;
	
	/**
	 * The transient, non-serialized link to the event converter
	 */
	private transient IEventConverter fEventConverter;
	
    /**
     * Default constructor.
     * @param aClassID
     * @param aEventID
     */
    public ESEDomainAwareServerConstructEvent(int aClassID, int aEventID) {
        // Leaves the construct, domains, domain IDs and event converter null.
        super(aClassID, aEventID);
    }

    /**
     * Normal client side constructor
     * 
     * @param aClassID the classID
     * @param aEventID the eventID
     * @param aConstruct the construct
     * @param aDomain the domain to which the event was originally delievered
     * @param aDomainID the domainID
     */
    public ESEDomainAwareServerConstructEvent(int aClassID, int aEventID, C aConstruct,
    		IDomain aDomain, ESEDomainID aDomainID,
    		IEventConverter anEventConverter) {
    	// There is no old domain on this path, so getOldDomain and getOldDomainID return null.
    	super(aClassID, aEventID, aConstruct);
    	this.fDomain = aDomain;
    	this.fDomainID = aDomainID;
    	this.fEventConverter = anEventConverter;
    }

    /**
     * Normal client side constructor
     * 
     * @param aClassID the classID
     * @param aEventID the eventID
     * @param aConstruct the construct
     * @param aCurrentDescriptor the current descriptor
     * @param aNewActivationState the new activation state
     * @param aPreviousActivationState the previous activation state
     * @param aNewEditableState the new editable state
     * @param aPreviousEditableState the previous editable state
     * @param aDomain the domain to which the event was originally delievered
     * @param aDomainID the domainID
     */
    public ESEDomainAwareServerConstructEvent(int aClassID, int aEventID, C aConstruct,
    		IDescriptor aCurrentDescriptor, boolean aNewActivationState, boolean aPreviousActivationState,
    		boolean aNewEditableState, boolean aPreviousEditableState, 
    		IDomain aDomain, ESEDomainID aDomainID, IEventConverter anEventConverter) {
    	super(aClassID, aEventID, aConstruct, aCurrentDescriptor, aNewActivationState, aPreviousActivationState,
    			aNewEditableState, aPreviousEditableState);
    	this.fDomain = aDomain;
    	this.fDomainID = aDomainID;
    	this.fEventConverter = anEventConverter;
    }

    /**
     * Normal client side constructor
     * 
     * @param aClassID the classID
     * @param aEventID the eventID
     * @param aConstruct the construct
     * @param aCurrentDescriptor the current descriptor
     * @param aDomain the domain to which the event was originally delievered
     * @param aDomainID the domainID
     */
    public ESEDomainAwareServerConstructEvent(int aClassID, int aEventID, C aConstruct,
    		IDescriptor aCurrentDescriptor, IDomain aDomain, ESEDomainID aDomainID, IEventConverter anEventConverter) {
    	super(aClassID, aEventID, aConstruct, aCurrentDescriptor);
    	this.fDomain = aDomain;
    	this.fDomainID = aDomainID;
    	this.fEventConverter = anEventConverter;
    }

    /**
     * Normal client side constructor, with both current and previous descriptor and domain
     * 
     * @param aClassID the classID
     * @param aEventID the eventID
     * @param aConstruct the construct
     * @param aCurrentDescriptor the current descriptor
     * @param aPreviousDescriptor the previous descriptor
     * @param aDomain the domain to which the event was originally delievered
     * @param aDomainID the domainID
     */
    public ESEDomainAwareServerConstructEvent(int aClassID, int aEventID, C aConstruct,
    		IDescriptor aCurrentDescriptor, IDescriptor aPreviousDescriptor,
    		IDomain aDomain,  ESEDomainID aDomainID,
    		IDomain anOldDomain,  ESEDomainID anOldDomainID,
    		IEventConverter anEventConverter) {
    	super(aClassID, aEventID, aConstruct, aCurrentDescriptor, aPreviousDescriptor);
    	this.fDomain = aDomain;
    	this.fDomainID = aDomainID;
    	this.fOldDomain = anOldDomain;
    	this.fOldDomainID = anOldDomainID;
    	this.fEventConverter = anEventConverter;
    }

    /**
     * Convenience copy constructor.
     *
     * @param aRightSide the event to copy
     */
    public ESEDomainAwareServerConstructEvent(ESEDomainAwareServerConstructEvent<C> aRightSide) {
    	// The copy goes through the getters, so every reference is shared with aRightSide rather
    	// than copied. That includes the transient domain handles and the converter.
    	this(aRightSide.getClassID(), aRightSide.getEventID(), 
    			aRightSide.getTrackedConstruct(), 
    			aRightSide.getCurrentESEDescriptor(), 
    			aRightSide.getPreviousESEDescriptor(),
    			aRightSide.getDomain(),  
    			aRightSide.getDomainID(),
    			aRightSide.getOldDomain(),
    			aRightSide.getOldDomainID(),
    			aRightSide.getEventConverter());
    }

    /**
     * Public default constructor for Serialization
     */
    public ESEDomainAwareServerConstructEvent() {
    }

    /**
     * @return the fEventConverter : The transient container thats in charge of the event.
     */
    public IEventConverter getEventConverter() {
    	// This field is transient, so it is null on any deserialized instance.
    	return fEventConverter;
    }
    
    /**
     * Returns the domain handle that the event got delivered to
     */
    public IDomain getDomain() {
    	// Null after deserialization because the field is transient. Use getDomainID on instances
    	// read from a stream.
    	return fDomain;
    }
    
    /**
     * Returns the domain ID of the domain that the event got delivered to
     * @return the domain ID
     */
    public ESEDomainID getDomainID() {
    	return fDomainID;
    }

    /**
     * Returns the old domain handle, for events describing a change.
     */
    public IDomain getOldDomain() {
    	return fOldDomain;
    }
    
    /**
     * Returns the old domain ID, for events describing a change.
     */
    public ESEDomainID getOldDomainID() {
    	return fOldDomainID;
    }
 
    
    /**
     * Serialization code
     * @param aOutput output stream used to save this object
     * @exception IOException <code>IOException</code> thrown by the output stream
     */
    @Override
	public void writeExternal(ObjectOutput aOutput) throws IOException {
        // fDomainID and then fOldDomainID follow the superclass fields on the wire. readExternal
        // must read exactly these two objects at this point.
        super.writeExternal(aOutput);
        aOutput.writeObject(this.fDomainID);
        aOutput.writeObject(this.fOldDomainID);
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

        // The domain handles and the converter are not read, so they stay null after this.
        this.fDomainID = (ESEDomainID)aInput.readObject();
        this.fOldDomainID = (ESEDomainID)aInput.readObject();
    }

}
