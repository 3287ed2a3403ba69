package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Descriptor for a Custom Metric Calculator in ESE app descriptor files.
 *
 *
 */
public class ESECalculatorDescriptor extends AESEBundledDescriptor
{
	/**
	 * The superclass declares its own serialVersionUID; this one hides it and governs this class's
	 * stream compatibility.
	 */
	@SuppressWarnings("hiding")
	private static final long serialVersionUID = -8858427660984301592L;

	/**
	 * One factory instance, built at class load, is handed to every caller of
	 * getDescriptorFactory.
	 */
	private static final ILocalizedBundledDescriptorFactory sCalculatorDescriptorFactory = 
			new CalculatorDescriptorFactory();
	
	public static IBundledDescriptorFactory getDescriptorFactory()
	{
		return sCalculatorDescriptorFactory;
	}
	
	
	/**
	 * Operation cookies 1 to 4. validateAndInitialize rejects any other value, and
	 * getOperationNameFromCookie maps each one to a display name.
	 */
	public static final int kCalculatorOperationSum = 1;
	public static final int kCalculatorOperationAverage = 2;
	public static final int kCalculatorOperationMin = 3;
	public static final int kCalculatorOperationMax = 4;
	
	/**
	 * Metric type cookies are never range-checked at construction. They are read only for the Sum
	 * operation in getCorrectlyTypedMetric, where an unknown value throws InternalException.
	 */
	public static final int kCalculatorMetricTypeSumCounter = 1;
	public static final int kCalculatorMetricTypeSumIntervalCount = 2;
	
	/**
	 * Because the sentinel is null, a target agent passed as null and one passed as this sentinel
	 * cannot be told apart. getCorrectlyTypedMetric hands either straight to Metric.getMetric.
	 */
	public static final AgentName kUseDefaultAgentSentinal = null;
	
	
	private ESEMetricGroupingID fMetricGrouping;
	private int fOperationCookie;
	private int fMetricTypeCookie;
	private AgentName fTargetAgent;
	private AgentMetric fTargetAttribute;
	private String fDatabaseRecordType;

	/**
	 * Constructor
	 * 
	 * @param name The name
	 * @param initiallyActive Whether the rule is initially active
	 * @param moduleID The module ID
	 * 
	 * @param metricGrouping The ESEMetricGroupingID
	 * @param operationCookie The Operation Cookie
	 * @param metrictypeCookie The Metric Type cookie
	 * @param targetAgent The targetAgent
	 * @param targetAttribute The targetAttribute
	 * 
	 * @throws BadlyFormedNameException Thrown if the name is badly formed
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID,
								   ESEMetricGroupingID metricGrouping, 
								   int operationCookie, int metrictypeCookie, 
								   AgentName targetAgent, AgentMetric targetAttribute,
								   String databaseRecordType) 
		throws BadlyFormedNameException, ESEDescriptorException
	{
		super(name, initiallyActive, moduleID, CalculatorItemType.kCalculatorItemType);
 		// The superclass constructor runs first, so getName() and isIndividuallyActive() used
 		// during validation already reflect this descriptor.
 		validateAndInitialize(metricGrouping, operationCookie, metrictypeCookie, 
							  targetAgent, targetAttribute, databaseRecordType);
	}
	
	/**
	 * Constructor 2
	 * 
	 * @param name The name
	 * @param initiallyActive Whether the rule is initially active
	 * @param moduleID The module ID
	 * 
	 * @param metricGrouping The ESEMetricGroupingID
	 * @param operationCookie The Operation Cookie
	 * @param metrictypeCookie The Metric Type cookie
	 * @param targetAgent The targetAgent
	 * @param targetAttribute The targetAttribute
	 * 
	 * @throws BadlyFormedNameException Thrown if the name is badly formed
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID,
								   ESEMetricGroupingID metricGrouping, 
								   int operationCookie, int metrictypeCookie, 
								   AgentName targetAgent, AgentMetric targetAttribute,
								   String databaseRecordType)  
		throws BadlyFormedNameException, ESEDescriptorException
	{
		super(name, initiallyActive, moduleID, CalculatorItemType.kCalculatorItemType);
 		validateAndInitialize(metricGrouping, operationCookie, metrictypeCookie, 
							  targetAgent, targetAttribute, databaseRecordType);
	}
	
	/**
	 * Constructor 3
	 * 
	 * @param bootstrapDescriptor bootstrap info parsed from descriptor xml file
	 * 
	 * @param metricGrouping The ESEMetricGroupingID
	 * @param operationCookie The Operation Cookie
	 * @param metrictypeCookie The Metric Type cookie
	 * @param targetAgent The targetAgent
	 * @param targetAttribute The targetAttribute
	 * 
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, 
								   ESEMetricGroupingID metricGrouping, 
								   int operationCookie, int metrictypeCookie, 
								   AgentName targetAgent, AgentMetric targetAttribute,
								   String databaseRecordType) 
		throws ESEDescriptorException
	{
		super(bootstrapDescriptor);
 		validateAndInitialize(metricGrouping, operationCookie, metrictypeCookie, 
					  		  targetAgent, targetAttribute, databaseRecordType);
	}
	
	
	/**
	 * Constructor 3
	 * 
	 * @param bootstrapDescriptor bootstrap info parsed from descriptor xml file
	 * 
	 * @param metricGroupingID The ESEMetricGroupingID
	 * 
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESEMetricGroupingID metricGroupingID) 
		throws ESEDescriptorException
	{
		// Defaults to Sum with SumCounter, the sentinel agent, and no attribute or record type.
		// Validation still runs, so an individually active descriptor is rejected here for lacking
		// an attribute.
		this(bootstrapDescriptor, metricGroupingID, kCalculatorOperationSum, 
			 kCalculatorMetricTypeSumCounter, kUseDefaultAgentSentinal, null, null);
	}
	
	
	/**
	 * Constructor 4
	 * 
	 * @param bootstrapDescriptor bootstrap info parsed from descriptor xml file
	 * 
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) 
		throws ESEDescriptorException
	{
		// Same defaults but no metric grouping. An individually active bootstrap descriptor is
		// rejected for missing both attribute and grouping.
		this(bootstrapDescriptor, null, kCalculatorOperationSum, 
			 kCalculatorMetricTypeSumCounter, kUseDefaultAgentSentinal, null, null);
	}
	
	
	/**
	 * Constructor 5
	 * 
	 * @param bootstrapDescriptor bootstrap info parsed from descriptor xml file
	 * @param toClone The ESECalculatorDescriptor to clone
	 * 
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESECalculatorDescriptor toClone) 
		throws ESEDescriptorException
	{
		// Takes toClone's calculator values under a new bootstrap and validates them again, unlike
		// the copy constructors below.
		this(bootstrapDescriptor, toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}
	
	/**
	 * Constructor 6
	 * 
	 * @param bootstrapDescriptor bootstrap info parsed from descriptor xml file
	 * @param toClone The ESECalculatorDescriptor to clone
	 * @param metricGroupingID The ESEMetricGroupingID
	 * 
	 * @throws ESEDescriptorException Thrown if there is an error creating the descriptor
	 */
	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, 
								   ESECalculatorDescriptor toClone,
								   ESEMetricGroupingID metricGroupingID) 
			throws ESEDescriptorException
	{
		this(bootstrapDescriptor, metricGroupingID, toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}
	

	/**
	 * Copy Constructor
	 * 
	 * @param toClone The ESECalculatorDescriptor to clone
	 */
	public ESECalculatorDescriptor(ESECalculatorDescriptor toClone) 
	{
		// The copy constructors skip validation. Fields are assigned from toClone's getters, so
		// the grouping, agent and attribute objects end up shared with toClone.
		super(toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}
	
	/**
	 * Copy Constructor
	 * 
	 * @param toClone The ESECalculatorDescriptor to clone
	 * @param targetAgent The targetAgent to use
	 */
	public ESECalculatorDescriptor(ESECalculatorDescriptor toClone, AgentName targetAgent) 
	{
		super(toClone);
		// Identical to the plain copy except that the target agent is replaced; the new agent is
		// not checked.
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 targetAgent, toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}

	
	/**
	 * Copy Constructor
	 * 
	 * @param newName The new name
	 * @param toClone The ESECalculatorDescriptor to clone
	 * @throws BadlyFormedNameException
	 */
	public ESECalculatorDescriptor(LocalizedStringMap newName, ESECalculatorDescriptor toClone) 
		throws BadlyFormedNameException
	{
		super(newName, toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}

	
	/**
	 * Copy Constructor
	 * 
	 * @param newName The new name
	 * @param toClone The ESECalculatorDescriptor to clone
	 * @throws BadlyFormedNameException
	 */
	public ESECalculatorDescriptor(String newName, ESECalculatorDescriptor toClone) 
		throws BadlyFormedNameException
	{
		super(newName, toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}
	
	
	/**
	 * Copy Constructor
	 * 
	 * @param newOwningModuleID The new owning Module ID
	 * @param toClone The ESECalculatorDescriptor to clone
	 */
	public ESECalculatorDescriptor(ESEModuleID newOwningModuleID, ESECalculatorDescriptor toClone) 
	{
		super(newOwningModuleID, toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(),
			 toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}
	
	
	/**
	 * Constructor for serialization
	 */
	public ESECalculatorDescriptor()
	{}
	
	/**
	 * The key for the string that is the singular description of the thing that I am a descriptor of.
	 * Usually a noun.
	 * 
	 * @return The lookup string for the singular form, localizable
	 */
	@Override
	public String getTypeNameSingularLocalizationKey()
	{
		return "Calculator_Noun";
	}
	
	/**
	 * The key for the string that is the plural description of the thing that I am a descriptor of.
	 * Usually a noun.
	 * 
	 * @return The lookup string for the plural form, localizable
	 */
	@Override
	public String getTypeNamePluralLocalizationKey()
	{
		return "Calculator_Plural_Noun";
	}
	
	public ESEMetricGroupingID getMetricGroupingID()
	{
		return fMetricGrouping;
	}

	public int getOperationCookie()
	{
		return fOperationCookie;
	}

	public int getMetricTypeCookie()
	{
		return fMetricTypeCookie;
	}

	public AgentName getTargetAgent()
	{
		return fTargetAgent;
	}

	public AgentMetric getTargetAttribute()
	{
		return fTargetAttribute;
	}
	
	/**
	 * Retrieve the Agent based Metric stored in this ESECalculatorDescriptor
	 *@return Metric
	 */
	public Metric getCorrectlyTypedMetric()
		throws BadlyFormedNameException
	{
       // The registration screen does not enable the full set of compatible
       // metric types.  For instance if the target metric is a Counter
       // then the cookie can be either Sum Counter or Sum Count Rate.  If the Target
       // metric is a Sum Count Rate (or any other longcounter-compatible type) then
       // the cookie can be either Sum, Minumum or Maximum. Here a counter or a regular
       // long counter is forced for add/SumCounter and a long counter for average.
          
       if( getTargetAttribute() == null )
       {
	       // A missing attribute is reported as a naming error instead of failing with a
	       // NullPointerException on getAttributeURL.
	       throw new BadlyFormedNameException("No metric defined") ;
       }
      
       String attributeURL = getTargetAttribute().getAttributeURL() ;
       AgentMetric metric ;
       if (getOperationCookie() == kCalculatorOperationSum) 
       {
          if( getMetricTypeCookie() ==  kCalculatorMetricTypeSumCounter )
          {
              // The type code depends on the operation and metric type cookies. Min and Max
              // request the same code as Sum with SumCounter.
              metric = AgentMetric.getAgentMetric (attributeURL , 258) ;
          }
          else if( getMetricTypeCookie() == kCalculatorMetricTypeSumIntervalCount )
          {
              metric = AgentMetric.getAgentMetric (attributeURL , 8194) ;
          }
          else
          {
              // Only Sum consults the metric type cookie, so this is where an unchecked metric
              // type cookie first fails.
              throw new InternalException("unexpected calculator metric type") ;
          }

       }
       else if ( getOperationCookie() == kCalculatorOperationAverage) 
       {
       	   // An Average calculator ought to derive its inputs being of
       	   // type Average, otherwise the calculator would end up producing a
       	   // weighted average.
          metric = AgentMetric.getAgentMetric (attributeURL , 1026) ;
       }
       else if ( (getOperationCookie() == kCalculatorOperationMin) ||
       			 (getOperationCookie() == kCalculatorOperationMax) ) 
       {
       	  // A calculator that outputs the Min or Max ought to take as its
       	  // input either counters or other metrics that are Min and Max compatible.
          metric = AgentMetric.getAgentMetric (attributeURL , 258) ;
       }
		else
		{
			// Constructors that validate reject other operation cookies. A value can reach here
			// only by bypassing validateAndInitialize, as readExternal does.
			throw new InternalException("unexpected calculator operation type");
		}
		// The target agent may be null (the sentinel) and is passed on unchanged.
		return Metric.getMetric(getTargetAgent(), metric);   
	}

	public String getDatabaseRecordType()
	{
		return fDatabaseRecordType;
	}
	
	/**
	 * Construct a safe clone of a Descriptor that has already been initialized
	 * 
	 * @return The clone
	 */
	@Override
	public AESEDescriptor generateSafeClone()
	{
		// Uses the copy constructor, so the clone is not revalidated.
		return new ESECalculatorDescriptor(this);
	}

	/**
	 * Construct a safe clone of a Descriptor that has already been initialized
	 * 
	 * @param newName The new name
	 * @return The clone
	 * @throws BadlyFormedNameException Thrown if the name is badly formed
	 */
	@Override
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName)
		throws BadlyFormedNameException
	{
		return new ESECalculatorDescriptor(newName, this);	
	}
	
	/**
	 * Construct a safe clone of a Descriptor that has already been initialized
	 * 
	 * @param newName The new name
	 * @return The clone
	 * @throws BadlyFormedNameException Thrown if the name is badly formed
	 */
	@Override
	public AESEDescriptor generateSafeClone(String newName)
		throws BadlyFormedNameException
	{
		return new ESECalculatorDescriptor(newName, this);	
	}

	/**
	 * Construct a safe clone of a Descriptor that has already been initialized
	 * 
	 * @param newOwningModuleID The new owning Module ID
	 * @return The clone
	 */
	@Override
	public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID)
	{
		return new ESECalculatorDescriptor(newOwningModuleID, this);	
	}
	
	@Override
	public String toString() 
	{
		return "ESECalculatorDescriptor: " + getName() 
			   + " op: " + 
			   getOperationNameFromCookie(getOperationCookie()) +
			   " agent: " + getTargetAgent() + 
			   " target: " + getTargetAttribute();
	}
	
	
	public static String getOperationNameFromCookie(int cookie)
	{
		switch(cookie)
		{
			case ESECalculatorDescriptor.kCalculatorOperationSum:
				return "sum";
			case ESECalculatorDescriptor.kCalculatorOperationAverage:
				return "average";
			case ESECalculatorDescriptor.kCalculatorOperationMin:
				return "min";
			case ESECalculatorDescriptor.kCalculatorOperationMax:
				return "max";
			default:
				// An unknown cookie returns a marker string instead of throwing, so toString never
				// fails on a bad cookie.
				return "!!unknown cookie!!";
		}
	}
	
	/**
	 * Validate the appropriate fields, then initialize
	 * 
	 * @param metricGrouping The ESEMetricGroupingID
	 * @param operationCookie The Operation Cookie
	 * @param metrictypeCookie The Metric Type cookie
	 * @param targetAgent The targetAgent
	 * @param targetAttribute The targetAttribute
	 * 
	 * @throws ESEDescriptorException 
	 */
	private void validateAndInitialize(ESEMetricGroupingID metricGrouping, 
									   int operationCookie, int metrictypeCookie, 
									   AgentName targetAgent, AgentMetric targetAttribute,
									   String databaseRecordType)
							throws ESEDescriptorException
	{
		// Only the operation cookie is range-checked, and it is checked whether or not the
		// descriptor is active. The metric type cookie, target agent and record type are never
		// checked.
		if ( !( operationCookie == kCalculatorOperationSum
				|| operationCookie == kCalculatorOperationAverage
				|| operationCookie == kCalculatorOperationMin
				|| operationCookie == kCalculatorOperationMax) 
			)
		{
			ILocalizableMessage targetMissingMessage = 
				new FormattedLocalizableMessage("Calculator_Has_Illegal_Operation_Cookie_Error",
										  		getName(), false);
			throw new ESEDescriptorException("out of range operation cookie", 
												targetMissingMessage);
			
		}
		
		// The attribute and the grouping are required only when the descriptor is individually
		// active; an inactive calculator may leave both null.
		if (isIndividuallyActive() && targetAttribute == null)
		{
			ILocalizableMessage targetMissingMessage = 
				new FormattedLocalizableMessage("Calculator_Has_No_Target_Metric_Error",
										  		getName(), false);
			throw new ESEDescriptorException("Active calculator must have a valid attribute defined.", 
												targetMissingMessage);
		}
		
		if (isIndividuallyActive() && metricGrouping == null)
		{
			ILocalizableMessage targetMissingMessage = 
				new FormattedLocalizableMessage("Calculator_Has_No_Input_Metric_Grouping_Error",
										  		getName(), false);
			throw new ESEDescriptorException("Active calculator must have a valid rule defined.", 
												targetMissingMessage);
		}
		
		// Afterwards, initialize
		initialize(metricGrouping, operationCookie, metrictypeCookie, 
			   targetAgent, targetAttribute, databaseRecordType);
	}
	
	private void initialize(ESEMetricGroupingID metricGrouping, 
							int operationCookie, int metrictypeCookie, 
							AgentName targetAgent, AgentMetric targetAttribute,
							String databaseRecordType)
	{
		fMetricGrouping = metricGrouping;
		fOperationCookie = operationCookie;
		fMetricTypeCookie = metrictypeCookie;
		fTargetAgent = targetAgent;
		fTargetAttribute = targetAttribute;
		fDatabaseRecordType = databaseRecordType;
	}

	/**
	 * External serialization
	 * 
	 * @param out The ObjectOutput
	 * @throws IOException Thrown if there's a problem during serialization
	 */
	@Override
	public void writeExternal(ObjectOutput out) 
		throws IOException
	{
		// The write order must match readExternal exactly: superclass state first, then grouping,
		// operation, metric type, agent, attribute, record type. A new field must be appended in
		// both methods at the same position.
		super.writeExternal(out);
		
		out.writeObject(fMetricGrouping);
		out.writeInt(fOperationCookie);
		out.writeInt(fMetricTypeCookie);
		out.writeObject(fTargetAgent);
		out.writeObject(fTargetAttribute);
		out.writeObject(fDatabaseRecordType);
	}
	
	/**
	 * External serialization
	 * 
	 * @param in The ObjectInput
	 * @throws IOException Thrown if there's a problem during serialization
	 * @throws ClassNotFoundException Thrown if one of the objects in the object
	 * input stream can't be reified
	 */
	@Override
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException
	{
		// Fields are read back in the order writeExternal wrote them. No validation runs, so
		// out-of-range cookies or null targets are accepted here.
		super.readExternal(in);
		
		fMetricGrouping = (ESEMetricGroupingID)in.readObject();
		fOperationCookie = in.readInt();
		fMetricTypeCookie = in.readInt();
		fTargetAgent = (AgentName)in.readObject();
		fTargetAttribute = (AgentMetric)in.readObject();
		fDatabaseRecordType = (String)in.readObject();
	}
	
	/**
	 * @see AESEBundledDescriptor#getType()
	 */
	@Override
	public ItemType getType()
	{
		// Always the calculator item type, the same value the name-based constructors pass to the
		// superclass.
		return CalculatorItemType.kCalculatorItemType;
	}

}
