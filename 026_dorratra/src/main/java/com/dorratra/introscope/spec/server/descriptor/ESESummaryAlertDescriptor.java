/*
 * Describes a summary alert: a list of alert IDs combined by an integer operator code (1 for or, 2
 * for and), layered on the frequency, trigger and action settings kept by AESEAlertDescriptor.
 * Constructors that receive new settings pass the list and operator through validateAndInitialize,
 * which rejects null entries and unknown codes before storing them. Copy and rename constructors
 * take both fields from the source via initializeClone, and the bootstrap-plus-clone form that
 * takes a list assigns it directly. writeExternal and readExternal handle superclass state first,
 * then the alert array, then the operator. One SummaryAlertDescriptorFactory, built in the static
 * block, is shared through getDescriptorFactory.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.Iterator;

public class ESESummaryAlertDescriptor extends AESEAlertDescriptor implements ISummaryAlertDescriptor {
	private static final long serialVersionUID = 9060755961917961371L;
	
	/**
	 * Enum form of the operator codes; each constant's id equals the matching kBoolean constant
	 * (Or is 1, And is 2), which lets getLogicalOperatorType map the stored int onto it.
	 */
	public enum OperatorType {
		Or(1, "or"),
		And(2, "and");
		
		private int fId;
		private String fName;
		
		OperatorType(int id, String name) {
			fId = id;
			fName = name;
		}
		
		public int getId() {
			return fId;
		}
		
		public String getName() {
			return fName;
		}
		
		/**
		 * Scans Or through And in declaration order and returns the first constant whose id
		 * matches; for example 2 gives And, while 0 or 3 gives null rather than an exception.
		 */
		public static OperatorType getOperatorTypeById(int id) {
			Iterator iterator = EnumSet.range(Or, And).iterator();
			while(iterator.hasNext()) {
				OperatorType t = (OperatorType) iterator.next();
				if(t.fId == id)
					return t;
			}
			return null;
		}
		
		/**
		 * Compares the lowercase names case-sensitively: "and" returns And, but "AND" or a null
		 * name returns null.
		 */
		public static OperatorType getOperatorTypeByName(String name) {
			Iterator iterator = EnumSet.range(Or, And).iterator();
			while(iterator.hasNext()) {
				OperatorType t = (OperatorType) iterator.next();
				if(t.fName.equals(name))
					return t;
			}
			return null;
		}
	};
	
    /**
     * Shared factory, assigned once in the static block at the end of the class and handed out by
     * getDescriptorFactory.
     */
    private static final IBundledDescriptorFactory<ESESummaryAlertDescriptor> sDescriptorFactory;

    /**
     * Raw operator codes stored in fLogicalOperator and accepted by validateAndInitialize; they
     * must stay equal to the ids of OperatorType.
     */
    public static final int kBooleanOrOperator  = 1;
    public static final int kBooleanAndOperator = 2;

    //
    // Member variables
    //
        
    private int fLogicalOperator = kBooleanOrOperator;  // logical operator to perform on simple alerts in this list (or or and)
    
    /**
     * Alert IDs combined by the operator; after validation no entry is null, and an empty array is
     * allowed.
     */
    private AESEAlertID[] fAlerts;

    public ESESummaryAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
            							AESEAlertID[] alertIDs,
            							int logicalOperator,
										Frequency frequency,
										boolean componentLevelNotification,
										int alertTriggerMode,
										int cautionActionDelayInSeconds,
										int dangerActionDelayInSeconds,
										ESEAlertActionID[] cautionAlerts,
										ESEAlertActionID[] dangerAlerts) throws ESEDescriptorException {
        super(bootstrapDescriptor,
				frequency,
				componentLevelNotification,
				alertTriggerMode,
				cautionActionDelayInSeconds,
				dangerActionDelayInSeconds,
				cautionAlerts,
				dangerAlerts);
        // Runs only after the superclass has stored the shared alert settings, and rejects null
        // entries and codes other than 1 or 2 before this class sets any field.
        validateAndInitialize(alertIDs, logicalOperator);
    }

    public ESESummaryAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, AESEAlertID[] allTheNames, int op)
            throws ESEDescriptorException {
        // Fills the remaining settings with fixed values: a 15-second frequency, no
        // component-level notification, trigger mode 2, zero caution and danger delays, and empty
        // action lists.
        this(bootstrapDescriptor, allTheNames, op, Frequency.getFrequencyInSeconds(15), false, 2, 0, 0, new ESEAlertActionID[0], new ESEAlertActionID[0]);
    }
    
    public ESESummaryAlertDescriptor(LocalizedStringMap name,
	            				ESEModuleID moduleID,
	            				Frequency frequency,
	            				boolean componentLevelNotification,
	            				int alertTriggerMode,
	            				int cautionActionDelayInSeconds,
	            				int dangerActionDelayInSeconds,
	            				ESEAlertActionID[] cautionAlerts,
	            				ESEAlertActionID[] dangerAlerts,
	            				AESEAlertID[] simpleAlerts,
	            				int operator)throws BadlyFormedNameException, ESEDescriptorException 
	    {
    	super(name,moduleID,frequency,componentLevelNotification,alertTriggerMode,
    			cautionActionDelayInSeconds,dangerActionDelayInSeconds,cautionAlerts,dangerAlerts);
        validateAndInitialize(simpleAlerts, operator);
	    }
	    

    public ESESummaryAlertDescriptor(String name,
									ESEModuleID moduleID,
									Frequency frequency,
									boolean componentLevelNotification,
									int alertTriggerMode,
									int cautionActionDelayInSeconds,
									int dangerActionDelayInSeconds,
									ESEAlertActionID[] cautionAlerts,
									ESEAlertActionID[] dangerAlerts,
									AESEAlertID[] simpleAlerts,
									int operator)throws BadlyFormedNameException, ESEDescriptorException 
    {
		super(name,moduleID,frequency,componentLevelNotification,alertTriggerMode,
				cautionActionDelayInSeconds, dangerActionDelayInSeconds,cautionAlerts,dangerAlerts);
		validateAndInitialize(simpleAlerts, operator);
    }
    
    //
    //  Constructors for reifiers
    //

    public ESESummaryAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException  {
        // An empty alert list with the or code passes validation, so this yields a summary alert
        // that combines nothing.
        this(bootstrapDescriptor, new AESEAlertID[0], kBooleanOrOperator);
    }
    

    public ESESummaryAlertDescriptor(
            ESEBootstrapDescriptor bootstrapDescriptor,
            ESESummaryAlertDescriptor toClone,
            AESEAlertID[] alertIDs,
            int logicalOperator,
            boolean setInitiallyActiveFromClone)
        throws ESEDescriptorException, BadlyFormedNameException {
        // Names and module come from the bootstrap descriptor; the active flag comes from toClone
        // when setInitiallyActiveFromClone is true, otherwise from the bootstrap.
        super(bootstrapDescriptor.getNames(),toClone,
        		setInitiallyActiveFromClone ? toClone.isIndividuallyActive()
        				: bootstrapDescriptor.isIndividuallyActive(),
        		bootstrapDescriptor.getModuleID(), 
        		SummaryAlertItemType.kSummaryAlertItemType);
        
        // Copies the source's list and operator first; the next two assignments then replace them
        // with the given values without passing through validateAndInitialize.
        initializeClone(toClone);
        
        fAlerts = alertIDs;
        fLogicalOperator = logicalOperator;
    }

	public ESESummaryAlertDescriptor(ESESummaryAlertDescriptor toClone) {
		super(toClone);
		initializeClone(toClone);
	}
    
    public ESESummaryAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,ESESummaryAlertDescriptor toClone) throws ESEDescriptorException{
    	// Reads every setting from toClone and sends it through the main constructor, so the
    	// copied alert list and operator are validated again.
    	this(bootstrapDescriptor,
    		toClone.getIncludedAlerts(),
    		toClone.getLogicalOperator(),
    		toClone.getFrequency(),
    		toClone.getComponentLevelNotification(),
    		toClone.getAlertTriggerMode(),
    		toClone.getCautionActionDelayInSeconds(),
    		toClone.getDangerActionDelayInSeconds(),
    		toClone.getCautionAlertActions(),
    		toClone.getDangerAlertActions());
    }
    
    //
    //  Constructors for cloning
    //

	public ESESummaryAlertDescriptor(ESEModuleID newOwningModuleID, ESESummaryAlertDescriptor toClone) {
        super(newOwningModuleID,toClone);
        initializeClone(toClone);
    }

    public ESESummaryAlertDescriptor(LocalizedStringMap newName, ESESummaryAlertDescriptor toClone) throws BadlyFormedNameException {
        super(newName,toClone);
        initializeClone(toClone);
    }

	public ESESummaryAlertDescriptor(String newName, ESESummaryAlertDescriptor toClone) throws BadlyFormedNameException {
		super(newName,toClone);
		initializeClone(toClone);
	}
    
    
    /** 0-arg constructor, for instantiation via reflection and then calling readExternal().
     */
    public ESESummaryAlertDescriptor() {
    	// Leaves fAlerts null and fLogicalOperator at the or code until readExternal fills them.
    	super();
    }
    
    
    /**
     * Each generateSafeClone variant delegates to the matching copy constructor, which takes this
     * descriptor's alert list and operator through initializeClone.
     */
    @Override
    public AESEDescriptor generateSafeClone() {
        return new ESESummaryAlertDescriptor(this);
    }
    
    @Override
    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
        return new ESESummaryAlertDescriptor(newName,this);
    }

    @Override
    public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
        return new ESESummaryAlertDescriptor(newName,this);
    }
    
    /**
     * Create another element of this descriptor, owned by the given module.
     * 
     * @param owningModuleID the module owning the clone
     * @return the clone
     */
	@Override
	public AESEBundledDescriptor generateSafeClone(
			ESEModuleID owningModuleID) {
		return new ESESummaryAlertDescriptor(owningModuleID, this);
	}
    
    //
    // ATTRIBUTE ACCESSORS
    //

    public AESEAlertID[] getIncludedAlerts() {
        return fAlerts;
    }

    @Override
    public int getLogicalOperator() {
        return fLogicalOperator;
    }
    
    @Override
    public OperatorType getLogicalOperatorType() {
    	// Returns null when the stored code is neither 1 nor 2.
    	return OperatorType.getOperatorTypeById(fLogicalOperator); 
    }

    //
    // Support/helper methods
    //

    @Override
    public String toString() {
        // For three alerts combined with and, this appends ", simple alert list element count:
        // (3), operator: 2" to the superclass text.
        return super.toString() +
        		", simple alert list element count: ("+fAlerts.length+")"+
                ", operator: " + fLogicalOperator;
    }

    private void validateAndInitialize(AESEAlertID[] simpleAlerts, int operator)  throws ESEDescriptorException {
	    // Iterating a null array throws NullPointerException here; an empty array passes straight
	    // through.
	    for (AESEAlertID alert : simpleAlerts) {
            validateOrThrow((alert != null), "simple alert list entries must not be null");
        }
	    // Example: operator 3 fails both comparisons and throws; 1 or 2 continues to initialize.
	    if ((operator != kBooleanAndOperator) && (operator != kBooleanOrOperator)) {
	        throw new ESEDescriptorException("Invalid Logical Operator");
	    }
	    
	    initialize(simpleAlerts, operator);
	    
	}
    
    /**
     * Only assigns the fields; each caller decides whether validation comes first.
     */
    private void initialize(AESEAlertID[] simpleAlerts, int operator) {
        fAlerts = simpleAlerts;
        fLogicalOperator = operator;
    }
    
    private void initializeClone(ESESummaryAlertDescriptor toClone) {
        // Copies the source's array reference and operator code.
        initialize(toClone.getIncludedAlerts(),
                    toClone.getLogicalOperator());
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Order matters: superclass state, then the alert array, then the operator int;
        // readExternal must read them back in exactly this sequence.
        super.writeExternal(out);
        out.writeObject(fAlerts);
        out.writeInt(fLogicalOperator);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Mirrors writeExternal's order; the values are kept as read, without going through
        // validateAndInitialize.
        fAlerts = (AESEAlertID[])in.readObject();
        fLogicalOperator = in.readInt();
    }

    /**
     * Get type of summary alert
     */
    @Override
    public ItemType getType() {
        // Fixed for every instance; the bootstrap clone constructor passes the same constant to
        // its superclass.
        return SummaryAlertItemType.kSummaryAlertItemType;
    }

    //
    // Bundled
    //    
    
	/**
	 * Use this method to obtain the DescriptorFactory for this descriptor.
	 *
	 * @return the DescriptorFactory for this descriptor
	 */
	public static IBundledDescriptorFactory<ESESummaryAlertDescriptor> getDescriptorFactory(){
		return sDescriptorFactory;
	}

    //
    // static initialization block
    //
    
    static {
        // Runs once at class initialization, so getDescriptorFactory always returns the same
        // instance.
        sDescriptorFactory = new SummaryAlertDescriptorFactory();
    }



}
