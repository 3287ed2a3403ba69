package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ISummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Alert descriptor tied to one entity and exposed as a summary alert. It has a fixed Or operator
 * and an optional broadcast flag.
 */
public abstract class ATriageMapEntityAlertDescriptor extends ATriageMapAlertDescriptor implements ISummaryAlertDescriptor
{
	/**
	 * Id must be incremented whenever the meta data changes.
	 */
	private static final long serialVersionUID = -1L;

	private AESEEntityID fEntityID;
	/**
	 * Never reassigned and never serialized, so every instance reports Or, including deserialized
	 * ones.
	 */
	private ESESummaryAlertDescriptor.OperatorType fLogicalOperator = ESESummaryAlertDescriptor.OperatorType.Or;
	private boolean fBroadcastStatus = false;

    /**
     * Create a new alert descriptor for an entity, backed by a placeholder bundle.
     * 
     * @param labels Map of potential labels for this descriptor in enumerated locales
     * @param individuallyEnabled
     * @param type
     * @param entityID The entity this alert belongs to; may not be null
     * @param frequency
     * @param alertTriggerMode
     * @param actionDelayInSeconds 
     * @param cautionAlarms
     * @param dangerAlarms
     * @param broadcastStatus
     * 
     * @throws BadlyFormedNameException
     * @throws ESEDescriptorException
     */
    public ATriageMapEntityAlertDescriptor(LocalizedStringMap labels, boolean individuallyEnabled, ItemType type,
    		AESEEntityID entityID, Frequency frequency, int alertTriggerMode, int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms,
            ESEAlertActionID[] dangerAlarms, boolean broadcastStatus)
    	throws BadlyFormedNameException, ESEDescriptorException
    {
        super(labels, individuallyEnabled, type, frequency, alertTriggerMode, 
                actionDelayInSeconds, cautionAlarms, dangerAlarms);
        // Runs after the superclass constructor. A null entity ID throws ESEDescriptorException
        // here.
        validateAndInitialize(entityID, broadcastStatus);
    }
    
    public ATriageMapEntityAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, AESEEntityID entityID, Frequency frequency, int alertTriggerMode,
    		int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms, ESEAlertActionID[] dangerAlarms, boolean broadcastStatus)
    throws ESEDescriptorException
    {
    	super(bootstrapDescriptor, frequency, alertTriggerMode, 
    			actionDelayInSeconds, cautionAlarms, dangerAlarms);
        validateAndInitialize(entityID, broadcastStatus);
    }
    
    /**
     * Construct an new descriptor, to be part of a new module
     * 
     * @param newOwningModuleID
     * @param toClone
     */
    public ATriageMapEntityAlertDescriptor(ESEModuleID newOwningModuleID, ATriageMapEntityAlertDescriptor toClone)
    {
    	super(newOwningModuleID, toClone);
    	// The copy holds the same entity ID reference as the source.
    	initializeClone(toClone);
    }

    /**
     * Copy constructor.
     */
    public ATriageMapEntityAlertDescriptor(ATriageMapEntityAlertDescriptor toClone)
    {
    	super(toClone);
    	initializeClone(toClone);
    }
    
    /**
     * Default constructor needed for deserialization only
     */
    public ATriageMapEntityAlertDescriptor()
    {
    }
    
    private void validateAndInitialize(AESEEntityID entityID, boolean broadcastStatus) throws ESEDescriptorException
    {
        // Only null is rejected. No other check is made on the entity ID.
        if (entityID == null)
        {
            throw new ESEDescriptorException("Empty entityID: " + entityID);
        }
        
        initialize(entityID, broadcastStatus);
    }

	/**
	 * @return Returns the fEntityID.
	 */
	public AESEEntityID getEntityID()
	{
		return fEntityID;
	}
	
    /**
     * @return Returns whether this alert is broadcast. This defaults to false.
     */
	public boolean isBroadcastStatus()
	{
		return fBroadcastStatus;
	}    
	/**
	 * A convenience alias for isBroadcastStatus()
	 * @return Returns whether this alert is broadcast. This defaults to false.
	 */
	
	public boolean isBroadcast()
	{
		return isBroadcastStatus();
	}
	
	private void initialize(AESEEntityID entityID, boolean broadcastStatus)
	{
		fEntityID = entityID;
		fBroadcastStatus = broadcastStatus;
	}
	
	private void initializeClone(ATriageMapEntityAlertDescriptor toClone)
	{
		initialize(toClone.getEntityID(), toClone.isBroadcastStatus());
	}

    /**
     * @return a standard code of "Or" in that summary alerts default to Or.
     */
	public int getLogicalOperator()
	{
		// Returns the numeric ID of the operator type, which is always the Or code here.
		return fLogicalOperator.getId();
	}
    
    /**
     * @return a standard code of "Or" in that summary alerts default to Or.
     */
	public ESESummaryAlertDescriptor.OperatorType getLogicalOperatorType()
	{
		return fLogicalOperator;
	}
    
 
    
   
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		super.writeExternal(oo);
		// Entity ID and broadcast flag follow the parent's fields, including its placeholder flag.
		// readExternal reads them back in the same order.
		oo.writeObject(fEntityID);
		oo.writeBoolean(fBroadcastStatus);
	}
	
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        super.readExternal(oi);
        fEntityID = (AESEEntityID) oi.readObject();
		fBroadcastStatus = oi.readBoolean();
    }
}
