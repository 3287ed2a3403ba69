/*
 * Describes a per-entity triage map alert whose name comes from its entity's name. Its one setting
 * beyond the superclass state is the flag read by isIncludeLocationAlertsToStatus. The
 * constructors start either from an entity descriptor or from a bootstrap descriptor, and the
 * shorter ones fill in defaults before reaching the full form. The copy constructors and the
 * generateSafeClone variants carry the flag across, and writeExternal/readExternal append it after
 * the superclass data.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.appmap.common.mm.type.TriageMapAlertItemType;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

public class TriageMapAlertDescriptor extends ATriageMapEntityAlertDescriptor
	{
	
	/**
	 * Flag returned by isIncludeLocationAlertsToStatus. It is false unless a constructor is given
	 * true, and it is copied by both clone constructors and written after the superclass fields.
	 */
	private boolean fIncludeLocationAlertsToStatus;
	
	public TriageMapAlertDescriptor(boolean initiallyActive,
			AESEEntityID entityID,
			AEntityDescriptor entityDescriptor,
			Frequency frequency,
			int alertTriggerMode,
			int actionDelayInSeconds,
			ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms,
			boolean includeLocationAlertsToStatus,
			boolean broadcastStatus)	throws BadlyFormedNameException, ESEDescriptorException
		
		{
		// The alert name comes from the entity descriptor, so an entity named Checkout gives
		// "Checkout:Triage Map Alert". mmName is static because no instance method may run before
		// the superclass constructor.
		super(TriageMapDescriptorUtil.createLocalizedMap(TriageMapAlertDescriptor.mmName(entityDescriptor)), initiallyActive,
				TriageMapAlertItemType.kTriageMapAlertItemType,
				entityID,
				frequency,
				alertTriggerMode,
				actionDelayInSeconds,
				cautionAlarms,
				dangerAlarms, broadcastStatus);		
		validateAndInitialize(includeLocationAlertsToStatus);
		}
	
	public TriageMapAlertDescriptor(boolean initiallyActive,
			AESEEntityID entityID,
			AEntityDescriptor entityDescriptor,
			Frequency frequency,
			int alertTriggerMode,
			int actionDelayInSeconds,
			ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms
		) throws BadlyFormedNameException, ESEDescriptorException
			
		{
		// Delegates with includeLocationAlertsToStatus and broadcastStatus both set to false.
		this(initiallyActive,entityID,entityDescriptor,frequency,alertTriggerMode,actionDelayInSeconds,cautionAlarms,dangerAlarms,false,false);
				
		}
	
	public TriageMapAlertDescriptor(boolean initiallyActive,
			AESEEntityID entityID,
			AEntityDescriptor entityDescriptor
		) throws BadlyFormedNameException, ESEDescriptorException
			
		{
		// Fills in the system default frequency, trigger mode 2, no action delay, empty caution
		// and danger alarm arrays (not null) and both flags false.
		this(initiallyActive,entityID,entityDescriptor,Frequency.kDefaultSystemFrequency,2,0,new ESEAlertActionID[0],new ESEAlertActionID[0],false,false);				
		}
		
	@Deprecated
	public TriageMapAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
			AESEEntityID entityID,
			Frequency frequency,
			int alertTriggerMode,
			int actionDelayInSeconds,
			ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms,
			boolean includeLocationAlertsToStatus,
			boolean broadcastStatus)
                        
		throws ESEDescriptorException
		
		{
		// No name is built here; the bootstrap descriptor goes to the superclass in its place.
		super(bootstrapDescriptor,
				entityID,				
				frequency,
				alertTriggerMode,
				actionDelayInSeconds,
				cautionAlarms,
				dangerAlarms, broadcastStatus);		
		validateAndInitialize(includeLocationAlertsToStatus);
		}
	
	public TriageMapAlertDescriptor(TriageMapAlertDescriptor toClone)
		{
        super(toClone);
		// super(toClone) cannot set this class's private field, so the flag is copied here from
		// the source.
		initialize(toClone.isIncludeLocationAlertsToStatus());
		}
	
	public TriageMapAlertDescriptor(ESEModuleID newOwningModuleID, TriageMapAlertDescriptor toClone)
		{
		super(newOwningModuleID, toClone);
		initialize(toClone.isIncludeLocationAlertsToStatus());
		}
	
	/**
	 * Leaves the flag false; readExternal sets it when the instance is filled from a stream.
	 */
	public TriageMapAlertDescriptor()
		{
        super();
		}
	
	@Override
	public IBundledDescriptor generateSafeClone(ESEModuleID moduleID)
		{
		// Copy placed under the given owning module, made through the module-taking copy
		// constructor.
		return(new TriageMapAlertDescriptor(moduleID, this));
		}
    
	private void validateAndInitialize(boolean includeLocationAlertsToStatus)
		{
        
		initialize(includeLocationAlertsToStatus);
		}
    
    private void initialize(boolean includeLocationAlertsToStatus)
    	{
    	fIncludeLocationAlertsToStatus = includeLocationAlertsToStatus;
    	}
    
	public boolean isIncludeLocationAlertsToStatus()
		{
		return(fIncludeLocationAlertsToStatus);
		}

	@Override
	public ItemType getType()
		{
		return(TriageMapAlertItemType.kTriageMapAlertItemType);
		}

	@Override
	public AESEDescriptor generateSafeClone()
		{
		return new TriageMapAlertDescriptor(this);
		}

	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
		{
		// Returns the same kind of copy as generateSafeClone().
		return new TriageMapAlertDescriptor(this);
		}

	/**
	 * Joins the entity's name string and "Triage Map Alert" with a colon, and gives the suffix
	 * alone if that string is null. entityDescriptor must be non-null.
	 */
	public static String mmName(AEntityDescriptor entityDescriptor)
		{
		return(TriageMapDescriptorUtil.aggregateNamesByColon(entityDescriptor.getNames().getString(), 
				"Triage Map Alert"));
		}
	
	/**
	 * Same naming for callers that have only the entity name, so "Orders" gives "Orders:Triage Map
	 * Alert".
	 */
	public static String mmName(String mmEntityName)
		{
		return(TriageMapDescriptorUtil.aggregateNamesByColon(mmEntityName, 
				"Triage Map Alert"));
		}
	
	@Override
	public void writeExternal(java.io.ObjectOutput out)
	  throws java.io.IOException
		{
		super.writeExternal(out);
		// Written after the superclass data; readExternal must read it back at this same position.
		out.writeBoolean(fIncludeLocationAlertsToStatus);
		}
	
	@Override
	public void readExternal(java.io.ObjectInput in)
		throws java.io.IOException, ClassNotFoundException
		{
		super.readExternal(in);
		fIncludeLocationAlertsToStatus = in.readBoolean();
		}
	}
