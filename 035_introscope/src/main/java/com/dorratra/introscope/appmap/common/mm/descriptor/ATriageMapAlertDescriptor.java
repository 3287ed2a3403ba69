package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.BundlePlaceholderBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base for triage map alert descriptors. One action delay is used for both caution and danger, and
 * a flag records whether a placeholder bundle backs the descriptor.
 */
public abstract class ATriageMapAlertDescriptor extends AESEAlertDescriptor
{
	/**
	 * Id must be incremented whenever the meta data changes.
	 */
	private static final long serialVersionUID = -1L;

	private boolean isPlaceHolderBundleSet = false;
	
    /**
     * Create a new alert descriptor backed by a placeholder bundle.
     * The same delay is used for caution and danger actions.
     * 
     * @param labels Map of potential labels for this descriptor in enumerated locales
     * @param individuallyEnabled
     * @param type
     * @param frequency
     * @param alertTriggerMode
     * @param actionDelayInSeconds 
     * @param cautionAlarms
     * @param dangerAlarms
     * 
     * @throws BadlyFormedNameException
     * @throws ESEDescriptorException
     */
    public ATriageMapAlertDescriptor(LocalizedStringMap labels, boolean individuallyEnabled, ItemType type, 
            Frequency frequency, int alertTriggerMode, int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms, 
            ESEAlertActionID[] dangerAlarms)
    	throws BadlyFormedNameException, ESEDescriptorException
    {
        // The single delay is passed twice, as the caution delay and as the danger delay. The
        // false argument is the superclass "default" flag.
        super(new BundlePlaceholderBootstrapDescriptor(labels, individuallyEnabled, type), frequency, false/*default*/, alertTriggerMode, 
                actionDelayInSeconds, actionDelayInSeconds, cautionAlarms, dangerAlarms);
        // Only this constructor marks the descriptor as backed by a placeholder bundle.
        isPlaceHolderBundleSet=true;
    }

    public ATriageMapAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Frequency frequency, int alertTriggerMode, 
    		int actionDelayInSeconds, ESEAlertActionID[] cautionAlarms, ESEAlertActionID[] dangerAlarms)
    throws ESEDescriptorException
    {
    	super(bootstrapDescriptor, frequency, false/*default*/, alertTriggerMode, 
    			actionDelayInSeconds, actionDelayInSeconds, cautionAlarms, dangerAlarms);
    }

    /**
     * Copy constructor. This method helps out when assigning new labels.
     * 
     * @param bootstrapDescriptor Supplies the names and module
     * @param toClone The descriptor from which properties are cloned
     * @param setInitiallyActiveFromClone Take the active state from toClone instead of bootstrapDescriptor
     * @param newType
     * 
     * @throws BadlyFormedNameException
     * @throws ESEDescriptorException
     */
	public ATriageMapAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ATriageMapAlertDescriptor toClone,
			boolean setInitiallyActiveFromClone, ItemType newType)
	throws ESEDescriptorException, BadlyFormedNameException
	{
        // Names and module come from bootstrapDescriptor and the remaining alert settings from
        // toClone. The active state comes from whichever source setInitiallyActiveFromClone
        // selects.
        super(bootstrapDescriptor.getNames(),
        		toClone, setInitiallyActiveFromClone ? toClone.isIndividuallyActive() : bootstrapDescriptor.isIndividuallyActive(), 
        				bootstrapDescriptor.getModuleID(), newType);
	}

    /**
     * Copy constructor.
     */
    public ATriageMapAlertDescriptor(ATriageMapAlertDescriptor toClone)
    {
    	super(toClone);
    }
    
    /**
     * Construct an new descriptor, to be part of a new module
     * 
     * @param newOwningModuleID
     * @param toClone
     */
    public ATriageMapAlertDescriptor(ESEModuleID newOwningModuleID, ATriageMapAlertDescriptor toClone)
    {
    	super(newOwningModuleID, toClone);
    }
    
    /**
     * Default constructor needed for deserialization only
     */
    public ATriageMapAlertDescriptor()
    {
    }
    
    public boolean isPlaceHolderBundleSet()
    {
    	return isPlaceHolderBundleSet;
    }
    
    /**
     * Returns the caution delay, which the constructors here always set equal to the danger delay.
     */
    public int getActionDelayInSeconds()
    {
        return getCautionActionDelayInSeconds();
    }
	
	public String getPathURL()
	{
		// Remove the extra : to get a URL
		// e.g. abc:/def:/ghi: --> abc:/def:/ghi		
		return TriageMapDescriptorUtil.removeColonSuffix(getName());
	}	

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		super.writeExternal(oo);
		// Written after all superclass fields. readExternal must read it at the same position.
		oo.writeBoolean(isPlaceHolderBundleSet);
	}
	
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        super.readExternal(oi);
        isPlaceHolderBundleSet = oi.readBoolean();
    }
}
