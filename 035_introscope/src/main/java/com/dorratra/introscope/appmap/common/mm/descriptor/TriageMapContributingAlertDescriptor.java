/*
 * Describes a triage map alert that checks one map entity metric group against a threshold and
 * exposes that threshold through the ISimpleAlertDescriptor getters. It holds three pieces of
 * state: the group's ID, the group descriptor and the AlertThresholdDescriptor, and different
 * paths set them. The main constructor sets the threshold and group but leaves the ID null, while
 * the deprecated bootstrap constructor and generateSafeClone(mgID) set the ID. Copies build new
 * group and threshold objects but share the ID. writeExternal/readExternal keep the three fields
 * in one fixed order after the superclass data.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.ESEMapEntityMetricGroupingID;
import com.dorratra.introscope.appmap.common.mm.type.TriageMapContributingAlertItemType;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ISimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class TriageMapContributingAlertDescriptor extends ATriageMapAlertDescriptor
	                                              implements ISimpleAlertDescriptor
	{
	private static final long serialVersionUID = -1L;
	
    /**
     * ID of the metric group. It is null after the main constructor until an ID is supplied, and
     * clones share the reference rather than duplicating it.
     */
    private ESEMapEntityMetricGroupingID fMapEntityMetricGroupID;
    /**
     * Group descriptor, which may be null (the deprecated bootstrap constructor sets it so).
     * initializeClone checks it before copying.
     */
    private MapEntityMetricGroupingDescriptor fMapEntityMetricGroup;
    /**
     * Source for every ISimpleAlertDescriptor getter except getCombinationOperatorCookie. The
     * constructors that take thresholdDetails reject null.
     */
    private AlertThresholdDescriptor fAlertThresholdDesc; 
    
    /**
     * 
     * @param metricGroupDescriptor -- metric group the alert is built for; also names the alert
     * @param thresholdDetails -- threshold to apply to the metric group; non-null
     */
	public TriageMapContributingAlertDescriptor(boolean initiallyActive, 
                        MapEntityMetricGroupingDescriptor metricGroupDescriptor,
                        AlertThresholdDescriptor thresholdDetails,
                        Frequency frequency,
                        int actionDelayInSeconds,
                        int alertTriggerMode,
                        ESEAlertActionID[] cautionAlarms,
                        ESEAlertActionID[] dangerAlarms) throws ESEDescriptorException,
                                                                    BadlyFormedNameException
		{
		// The name comes from the group descriptor, so a group named Orders gives
		// "Orders_MetricAlert". metricGroupDescriptor must be non-null because mmName reads its
		// names.
		super(TriageMapDescriptorUtil.createLocalizedMap(mmName(metricGroupDescriptor)),
				                       initiallyActive,
				                       TriageMapContributingAlertItemType.kTriageMapContributingAlertItemType,
                                       frequency,
				                       alertTriggerMode,
				                       actionDelayInSeconds,
				                       cautionAlarms,
				                       dangerAlarms);		
        // Runs after super so that a null-threshold error can include the name the superclass
        // already holds via getName(). On success it stores the threshold and group and leaves the
        // ID null.
        validateAndInitialize(thresholdDetails, metricGroupDescriptor);
		}
	
    @Deprecated
    public TriageMapContributingAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
                        ESEMapEntityMetricGroupingID mapEntityMetricGroupingID,
                        AlertThresholdDescriptor thresholdDetails,
                        Frequency frequency,
                        int alertTriggerMode,
                        int actionDelayInSeconds,
                        ESEAlertActionID[] cautionAlarms,
                        ESEAlertActionID[] dangerAlarms
) throws ESEDescriptorException
        {       
        super(bootstrapDescriptor,                            
                frequency,
                alertTriggerMode,
                actionDelayInSeconds,
                cautionAlarms,
                dangerAlarms);
        // Passing null sets the group to null; a caller that has a group sets it afterwards, as
        // the two-argument bootstrap constructor does.
        validateAndInitialize(thresholdDetails, null);
        // Set separately because validateAndInitialize does not touch the ID.
        fMapEntityMetricGroupID = mapEntityMetricGroupingID;
        }

	public TriageMapContributingAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
            MapEntityMetricGroupingDescriptor metricGroupDescriotor
                                ) throws ESEDescriptorException
		{
         // Delegates with no group ID and a greater-than threshold built from two zero values and
         // the counts 4, 4, 6, 6. It also passes the frequency from getFrequencyInSeconds(15),
         // trigger mode 0, a 2-second action delay and empty alarm arrays.
         this(bootstrapDescriptor,
				null,
                new AlertThresholdDescriptor(AlertThresholdDescriptor.ComparisonOperator.GREATER_THAN, 
                                             new Long(0), new Long(0), 4, 4, 6, 6),
                Frequency.getFrequencyInSeconds(15),
                0,
                2,
                new ESEAlertActionID[0],
		        new ESEAlertActionID[0]);
         // Must follow the delegation, which sets the group to null; the ID stays null.
         fMapEntityMetricGroup = metricGroupDescriotor;
		}
	
	public TriageMapContributingAlertDescriptor(TriageMapContributingAlertDescriptor toClone)
		{
        super(toClone);
        // The three fields are private, so super(toClone) cannot copy them; initializeClone does.
        initializeClone(toClone);   
		}
	
	public TriageMapContributingAlertDescriptor(ESEModuleID newOwningModuleID,
			TriageMapContributingAlertDescriptor toClone)
		{
		super(newOwningModuleID, toClone);
        initializeClone(toClone);        
		}
	
	public TriageMapContributingAlertDescriptor(ESEMapEntityMetricGroupingID metricGroupID, 
	                           TriageMapContributingAlertDescriptor toClone)
	                                   throws ESEDescriptorException
		{
        this(toClone);
        // Replaces the ID copied from toClone. A null mgID throws ESEDescriptorException after the
        // copy is already made.
        validateAndInitialize(metricGroupID);
		}
	
	/**
	 * Leaves all three fields null until readExternal fills them; before that, the threshold
	 * getters would throw NullPointerException.
	 */
	public TriageMapContributingAlertDescriptor()
		{
        super();
		}
	
	@Override
	public AESEDescriptor generateSafeClone()
		{
        return(new TriageMapContributingAlertDescriptor(this));
		}

	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName)
		throws BadlyFormedNameException
		{
        return(new TriageMapContributingAlertDescriptor(this));
		}
    
    @Override
    public AESEBundledDescriptor generateSafeClone(ESEModuleID owningModuleID)
        {        
        return(new TriageMapContributingAlertDescriptor(owningModuleID, this));
        }
    
    /**
     * Copy bound to another metric group ID. Unlike the other generateSafeClone variants it can
     * throw, for a null ID.
     */
    public TriageMapContributingAlertDescriptor generateSafeClone(
                ESEMapEntityMetricGroupingID mgID) throws ESEDescriptorException
        {        
        return(new TriageMapContributingAlertDescriptor(mgID, this));
        }
    
    private void initialize(AlertThresholdDescriptor alertDesc,
                                  MapEntityMetricGroupingDescriptor mapEntityMetricGroup)
        {
        fAlertThresholdDesc = alertDesc;
        fMapEntityMetricGroup = mapEntityMetricGroup;
        }
    
    private void initializeClone(TriageMapContributingAlertDescriptor toClone)
        {
        MapEntityMetricGroupingDescriptor mgDesc = toClone.getMapEntityMetricGroup();
        // A null group stays null; only a present group is rebuilt through its copy constructor.
        if(mgDesc != null)
            {
            fMapEntityMetricGroup = new MapEntityMetricGroupingDescriptor(mgDesc);                    
            }
        // A new threshold object is built from the source's, while the ID reference is reused as
        // is.
        fAlertThresholdDesc = new AlertThresholdDescriptor(toClone.getAlertThresholdDesc());
        fMapEntityMetricGroupID = toClone.getMapEntityMetricGroupID();
        }
    
    private void validateAndInitialize(ESEMapEntityMetricGroupingID mgID) throws ESEDescriptorException
        {
        // Rejects a null ID and leaves the field unchanged when it throws.
        if(mgID == null)
            {
            throw(new ESEDescriptorException("Alert must have non-null metric group"));                    
            }
        fMapEntityMetricGroupID = mgID;
        }
    
	private void validateAndInitialize(AlertThresholdDescriptor thresholdDetails,
                                 MapEntityMetricGroupingDescriptor mapEntityMetricGroup
                                    ) throws ESEDescriptorException                                 
        {
        // A null threshold is refused with a plain message plus a localized one keyed
        // "Alert_Has_No_Input_Metric_Grouping_Error" that carries the alert name.
        if(thresholdDetails == null)
            {
            ILocalizableMessage message = new FormattedLocalizableMessage(
                                                          "Alert_Has_No_Input_Metric_Grouping_Error",
                        								  getName(),
                        								  false);			    			    																						
			throw(new ESEDescriptorException("entity alert must have non-null alert threshold details",
					                                       message));    
            }
						
        // The group may be null; only the threshold is checked.
        initialize(thresholdDetails, mapEntityMetricGroup);
		}

	public MapEntityMetricGroupingDescriptor getMapEntityMetricGroup()
		{
		return(fMapEntityMetricGroup);
		}
    
    public ESEMapEntityMetricGroupingID getMapEntityMetricGroupID()
        {
        return(fMapEntityMetricGroupID);
        }

	@Override
	public ItemType getType()
		{	
		return TriageMapContributingAlertItemType.kTriageMapContributingAlertItemType;
		}

	public AlertThresholdDescriptor getAlertThresholdDesc()
        {
        return fAlertThresholdDesc;
        }

	/**
	 * Joins the group's name string and "MetricAlert" with an underscore, giving "MetricAlert"
	 * alone when the name string is null.
	 */
	public static String mmName(MapEntityMetricGroupingDescriptor metricGroup)
		{
		return(TriageMapDescriptorUtil.aggregateNamesByUnderscore(metricGroup.getNames().getString(), 
				                "MetricAlert"));
		}
	
	/**
	 * Same rule for a bare group name, e.g. "Orders" gives "Orders_MetricAlert".
	 */
	public static String mmName(String metricGroupName)
		{
		return(TriageMapDescriptorUtil.aggregateNamesByUnderscore(metricGroupName, 
                                                                   "MetricAlert"));
		}
	
    ///////////////////////ISimpleAlertDescriptor implementation //////////////////////
    public int getCombinationOperatorCookie()
        {
        // Fixed value 1, independent of the threshold.
        return(1);
        }
    
    public int getComparisonOperatorCookie()
        {
        // Read from the threshold, like the remaining getters, so fAlertThresholdDesc must be set.
        return(fAlertThresholdDesc.getComparisonOperatorValue());
        }
    
    public Number getCautionTargetValue()
    	{
    	    return(fAlertThresholdDesc.getCautionTargetValue());	    	    
    	}
    
    public Number getDangerTargetValue()
    	{
    	    return(fAlertThresholdDesc.getDangerTargetValue());	    	    
    	}
    
    public Long getCautionTargetValueAsLong()
    	{	    
    	// Same value as getCautionTargetValue; it compiles as Long because the threshold getter
    	// returns a Long.
    	return(fAlertThresholdDesc.getCautionTargetValue());		   
    	}
    
    public Long getDangerTargetValueAsLong()
    	{	        
    	return(fAlertThresholdDesc.getDangerTargetValue());	   	      
    	}
    
    public int getCautionAlertPeriod()
    	{
    		return(fAlertThresholdDesc.getCautionAlertPeriod());
    	}
    
    public int getCautionMinNumPerPeriod()
    	{
    		return(fAlertThresholdDesc.getCautionMinNumPerPeriod());
    	}
    
    public int getDangerAlertPeriod()
    	{
    		return(fAlertThresholdDesc.getDangerAlertPeriod());
    	}
    
    public int getDangerMinNumPerPeriod()
    	{
    		return(fAlertThresholdDesc.getDangerMinNumPerPeriod());
    	}
    
    public void setMapEntityMetricGroup(MapEntityMetricGroupingDescriptor fMapEntityMetricGroup) {
		// Stores the given reference as is, with no copy and no null check, unlike the clone path,
		// which rebuilds the group.
		this.fMapEntityMetricGroup = fMapEntityMetricGroup;
	}
	@Override
	public void writeExternal(java.io.ObjectOutput out)
	  throws java.io.IOException
		{
		super.writeExternal(out);
		// Order is ID, group, threshold after the superclass data. readExternal reads them in this
		// order, so both sides must change together.
		out.writeObject(fMapEntityMetricGroupID);
		out.writeObject(fMapEntityMetricGroup);
		out.writeObject(fAlertThresholdDesc);
		}
	
	@Override
	public void readExternal(java.io.ObjectInput in)
		throws java.io.IOException, ClassNotFoundException
		{
		super.readExternal(in);
		// Each cast matches the write order above; reading in a different order would fail with
		// ClassCastException.
		fMapEntityMetricGroupID = (ESEMapEntityMetricGroupingID) in.readObject();
		fMapEntityMetricGroup = (MapEntityMetricGroupingDescriptor) in.readObject();
		fAlertThresholdDesc = (AlertThresholdDescriptor) in.readObject();
		}
	}
