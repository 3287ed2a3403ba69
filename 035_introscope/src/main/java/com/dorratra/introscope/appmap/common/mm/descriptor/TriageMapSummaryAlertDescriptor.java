/*
 * Describes a per-entity summary alert for the triage map, named after its entity with the suffix
 * "Compound Triage Map Alert". It adds no fields, so its copy constructors and clone methods only
 * hand off to the superclass, and it writes nothing extra of its own. When a constructor is not
 * given broadcastStatus, the value is derived from the entity ID's item type.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.appmap.common.mm.type.BusinessTransactionItemType;
import com.dorratra.introscope.appmap.common.mm.type.FrontendItemtype;
import com.dorratra.introscope.appmap.common.mm.type.TriageMapSummaryAlertItemType;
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

public class TriageMapSummaryAlertDescriptor extends ATriageMapEntityAlertDescriptor
	{
	
	/**
	 * Without a broadcastStatus argument, the flag depends on entityID. A frontend or business
	 * transaction item type gives true and any other type gives false. A null entityID also gives
	 * false, because the null check short-circuits before getItemType is called.
	 */
	public TriageMapSummaryAlertDescriptor(boolean initiallyActive,
			AESEEntityID entityID,
			AEntityDescriptor entityDescriptor,
			Frequency frequency,
			int alertTriggerMode,
			int actionDelayInSeconds,
			ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms
		) throws BadlyFormedNameException, ESEDescriptorException	
		{
			// status is broadcast only for frontend and business transaction entities
			super(TriageMapDescriptorUtil.createLocalizedMap(TriageMapSummaryAlertDescriptor.mmName(entityDescriptor)), initiallyActive,
					TriageMapSummaryAlertItemType.kTriageMapSummaryAlertItemType,
					entityID, 
					frequency,
					alertTriggerMode,
					actionDelayInSeconds,
					cautionAlarms,
					dangerAlarms,
					entityID != null && (
							entityID.getItemType().equals(FrontendItemtype.kFrontendItemType) ||
							entityID.getItemType().equals(BusinessTransactionItemType.kBusinessTransactionItemType)));		
		}
	
	/**
	 * Same as the constructor above, but the caller's broadcastStatus is used instead of the
	 * derived one.
	 */
	public TriageMapSummaryAlertDescriptor(boolean initiallyActive,
			AESEEntityID entityID,
			AEntityDescriptor entityDescriptor,
			Frequency frequency,
			int alertTriggerMode,
			int actionDelayInSeconds,
			ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms,
			boolean broadcastStatus
		) throws BadlyFormedNameException, ESEDescriptorException	
		{
			super(TriageMapDescriptorUtil.createLocalizedMap(TriageMapSummaryAlertDescriptor.mmName(entityDescriptor)), initiallyActive,
					TriageMapSummaryAlertItemType.kTriageMapSummaryAlertItemType,
					entityID, 
					frequency,
					alertTriggerMode,
					actionDelayInSeconds,
					cautionAlarms,
					dangerAlarms,broadcastStatus);		
		}
	
	public TriageMapSummaryAlertDescriptor(boolean initiallyActive,
			AESEEntityID entityID,
			AEntityDescriptor entityDescriptor)
				throws BadlyFormedNameException, ESEDescriptorException
		{
			// Passes the default frequency, trigger mode 2, no action delay and empty alarm
			// arrays, going through the constructor that derives broadcastStatus.
			this(initiallyActive, entityID,entityDescriptor, 
						Frequency.kDefaultSystemFrequency,2,0,
						new ESEAlertActionID[0], new ESEAlertActionID[0]);
		}
		
	@Deprecated
	public TriageMapSummaryAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
			AESEEntityID entityID,
			Frequency frequency,
			int alertTriggerMode,
			int actionDelayInSeconds,
			ESEAlertActionID[] cautionAlarms,
			ESEAlertActionID[] dangerAlarms,
			boolean broadcastStatus)
		throws ESEDescriptorException
		
		{
		// No name is derived here; the bootstrap descriptor and the explicit broadcastStatus go to
		// the superclass.
		super(bootstrapDescriptor,
				entityID,				
				frequency,
				alertTriggerMode,
				actionDelayInSeconds,
				cautionAlarms,
				dangerAlarms, broadcastStatus);		
		}
	
						
	public TriageMapSummaryAlertDescriptor(TriageMapSummaryAlertDescriptor toClone)
		{
        // No subclass state exists to copy, so only the superclass copy constructor runs.
        super(toClone);
		}
	
	public TriageMapSummaryAlertDescriptor(ESEModuleID newOwningModuleID, TriageMapSummaryAlertDescriptor toClone)
		{
		super(newOwningModuleID, toClone);
		}
    
	public TriageMapSummaryAlertDescriptor()
		{
        super();
		}
	
	@Override
	public IBundledDescriptor generateSafeClone(ESEModuleID moduleID)
		{
		// Copy placed under the given owning module.
		return(new TriageMapSummaryAlertDescriptor(moduleID, this));
		}
    
	@Override
	public ItemType getType()
		{
		return(TriageMapSummaryAlertItemType.kTriageMapSummaryAlertItemType);
		}

	@Override
	public AESEDescriptor generateSafeClone()
		{
		return new TriageMapSummaryAlertDescriptor(this);
		}

	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
		{
		// Returns the same copy as generateSafeClone().
		return new TriageMapSummaryAlertDescriptor(this);
		}

	public static String mmName(AEntityDescriptor entityDescriptor)
		{
		// Colon join of the entity's name string with the suffix, so "Checkout" gives
		// "Checkout:Compound Triage Map Alert". The suffix differs from
		// TriageMapAlertDescriptor's, so the two alerts for one entity get different names.
		return(TriageMapDescriptorUtil.aggregateNamesByColon(entityDescriptor.getNames().getString(), 
				"Compound Triage Map Alert"));
		}
	
	public static String mmName(String mmEntityName)
		{
		// Same naming from a bare entity name; null gives the suffix alone.
		return(TriageMapDescriptorUtil.aggregateNamesByColon(mmEntityName, 
				"Compound Triage Map Alert"));
		}
	}
