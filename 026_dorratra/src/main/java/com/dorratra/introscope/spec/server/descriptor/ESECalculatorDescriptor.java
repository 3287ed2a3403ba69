/*
 * Describes a calculator item: the metric grouping that feeds it, the operation it applies (sum,
 * average, min or max), the target agent and metric for its result, and a database record type
 * string. The full constructors run the base-class setup first and then validateAndInitialize,
 * which checks the operation cookie and, for an individually active calculator, that a target
 * metric and a grouping are present. The copy constructors and generateSafeClone go straight to
 * initialize and skip those checks. getCorrectlyTypedMetric turns the stored cookies into a typed
 * Metric for the target. writeExternal and readExternal stream the six fields after the base-class
 * state, always in the same order.
 */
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

public class ESECalculatorDescriptor extends AESEBundledDescriptor {

	static private final long serialVersionUID = -8858427660984301592L;
	/**
	 * One factory instance is shared by all calculators, and getDescriptorFactory hands it out
	 * typed as IBundledDescriptorFactory.
	 */
	static private final ILocalizedBundledDescriptorFactory sCalculatorDescriptorFactory = new CalculatorDescriptorFactory();

	static public IBundledDescriptorFactory getDescriptorFactory() {
		return sCalculatorDescriptorFactory;
	}

	/**
	 * Operation cookies. validateAndInitialize rejects any other value, and
	 * getOperationNameFromCookie maps these four to display names.
	 */
	static public final int kCalculatorOperationSum = 1;
	static public final int kCalculatorOperationAverage = 2;
	static public final int kCalculatorOperationMin = 3;
	static public final int kCalculatorOperationMax = 4;

	/**
	 * Metric type cookies are read only when the operation is sum. No constructor checks them, so
	 * a bad value surfaces only later, as an InternalException from getCorrectlyTypedMetric.
	 */
	static public final int kCalculatorMetricTypeSumCounter = 1;
	static public final int kCalculatorMetricTypeSumIntervalCount = 2;

	/**
	 * A null agent name, passed by the shorter constructors as the target agent.
	 * getCorrectlyTypedMetric passes it unchanged to Metric.getMetric.
	 */
	static public final AgentName kUseDefaultAgentSentinal = null;


	/**
	 * These fields are set only by initialize or readExternal. The grouping, agent, attribute and
	 * record type may all be null.
	 */
	private ESEMetricGroupingID fMetricGrouping;
	private int fOperationCookie;
	private int fMetricTypeCookie;
	private AgentName fTargetAgent;
	private AgentMetric fTargetAttribute;
	private String fDatabaseRecordType;

	public ESECalculatorDescriptor(LocalizedStringMap name,
			boolean initiallyActive,
			ESEModuleID moduleID,
			ESEMetricGroupingID metricGrouping,
			int  operationCookie,
			int metrictypeCookie,
			AgentName targetAgent,
			AgentMetric targetAttribute,
			String databaseRecordType)
	throws BadlyFormedNameException, ESEDescriptorException {

		// super must run first, because validateAndInitialize reads getName() and
		// isIndividuallyActive() from the base-class state.
		super(name, initiallyActive, moduleID, CalculatorItemType.kCalculatorItemType);

		validateAndInitialize(metricGrouping, operationCookie, metrictypeCookie, targetAgent, targetAttribute, databaseRecordType);
	}

	public ESECalculatorDescriptor(String name,
			boolean initiallyActive,
			ESEModuleID moduleID,
			ESEMetricGroupingID metricGrouping,
			int  operationCookie,
			int metrictypeCookie,
			AgentName targetAgent,
			AgentMetric targetAttribute,
			String databaseRecordType)
	throws BadlyFormedNameException, ESEDescriptorException {
		super(name, initiallyActive, moduleID, CalculatorItemType.kCalculatorItemType);
		validateAndInitialize(metricGrouping, operationCookie, metrictypeCookie, targetAgent, targetAttribute, databaseRecordType);
	}

	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
			ESEMetricGroupingID metricGrouping,
			int  operationCookie,
			int metrictypeCookie,
			AgentName targetAgent,
			AgentMetric targetAttribute,
			String databaseRecordType)
	throws ESEDescriptorException {
		super(bootstrapDescriptor);
		validateAndInitialize(metricGrouping, operationCookie, metrictypeCookie, targetAgent, targetAttribute, databaseRecordType);
	}

	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
								   ESEMetricGroupingID metricGroupingID)
	throws ESEDescriptorException {
		// Defaults to a sum over a counter, the default agent, no target metric and no record
		// type. Because the target attribute is null, this passes validation only when
		// isIndividuallyActive() is false.
		this(bootstrapDescriptor, metricGroupingID, kCalculatorOperationSum, kCalculatorMetricTypeSumCounter, kUseDefaultAgentSentinal, null, null);
	}

	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor)
	throws ESEDescriptorException {
		// The grouping is null as well, so this too throws ESEDescriptorException unless the
		// calculator is not individually active.
		this(bootstrapDescriptor, null, kCalculatorOperationSum, kCalculatorMetricTypeSumCounter, kUseDefaultAgentSentinal, null, null);
	}

	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESECalculatorDescriptor toClone)
	throws ESEDescriptorException {
		// Name and activity come from the bootstrap, and every calculator value comes from
		// toClone; they are validated again. Copying an inactive calculator that has no target
		// onto an active bootstrap therefore throws.
		this(bootstrapDescriptor, toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(), toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());	}


	public ESECalculatorDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
			ESECalculatorDescriptor toClone,
			ESEMetricGroupingID metricGroupingID)
	throws ESEDescriptorException {
		// Same as the cloning constructor above, but metricGroupingID replaces toClone's grouping,
		// and the result is validated against the bootstrap's activity.
		this(bootstrapDescriptor, metricGroupingID, toClone.getOperationCookie(), toClone.getMetricTypeCookie(), toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}

	public ESECalculatorDescriptor(ESECalculatorDescriptor toClone) {
		super(toClone);
		// The copy constructors call initialize directly, so they run no validation and take
		// toClone's object fields by reference.
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(), toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}

	public ESECalculatorDescriptor(ESECalculatorDescriptor toClone,
			AgentName targetAgent) {
		super(toClone);
		// Identical to the plain copy, except that the given targetAgent replaces toClone's agent.
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(), targetAgent, toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}

	public ESECalculatorDescriptor(LocalizedStringMap newName, ESECalculatorDescriptor toClone)
	throws BadlyFormedNameException {

		super(newName, toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(), toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());

	}

	public ESECalculatorDescriptor(String newName, ESECalculatorDescriptor toClone)
	throws BadlyFormedNameException {

		super(newName, toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(), toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}

	public ESECalculatorDescriptor(ESEModuleID newOwningModuleID, ESECalculatorDescriptor toClone) {

		super(newOwningModuleID, toClone);
		initialize(toClone.getMetricGroupingID(), toClone.getOperationCookie(), toClone.getMetricTypeCookie(), toClone.getTargetAgent(), toClone.getTargetAttribute(), toClone.getDatabaseRecordType());
	}


	public ESECalculatorDescriptor() {
		// used for serialization
		super();
	}

	/**
	 * @see Item#getType()
	 */
	public ItemType getType() {
		return CalculatorItemType.kCalculatorItemType;
	}

	public String getTypeNameSingularLocalizationKey() {
		return "Calculator_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "Calculator_Plural_Noun";
	}

	/**
	 * May return null.
	 * @return the ESEMetricGroupingID of the rule to calculate.
	 */
	public ESEMetricGroupingID getMetricGroupingID() {
		return fMetricGrouping;
	}

	public int getOperationCookie() {

		return fOperationCookie;
	}

	public int getMetricTypeCookie() {

		return fMetricTypeCookie;
	}

	public AgentName getTargetAgent() {

		return fTargetAgent;
	}

	public AgentMetric getTargetAttribute() {

		return fTargetAttribute;
	}

	/*
	 * Builds the metric for the target agent and attribute. Its type flags depend on the
	 * operation and, for sums, on the metric type cookie.
	 */
	public Metric getCorrectlyTypedMetric() throws BadlyFormedNameException {

		AgentMetric rval;
		// The attribute is checked before getAttributeURL is called, so a calculator without a
		// target metric, which is allowed while inactive, fails here with
		// BadlyFormedNameException.
		if(getTargetAttribute() == null) {
			throw new BadlyFormedNameException("No metric defined");
		}
		String attributeURL = getTargetAttribute().getAttributeURL();
		// Flags are chosen by cookie. For example, operation 1 with metric type 2 gives 8194,
		// operation 2 gives 1026, and operations 3 and 4 give 258, the same as a summed counter.
		if(getOperationCookie() == kCalculatorOperationSum) {
			if(getMetricTypeCookie() == kCalculatorMetricTypeSumCounter) {
				rval = AgentMetric.getAgentMetric(attributeURL, 258);
			} else if(getMetricTypeCookie() == kCalculatorMetricTypeSumIntervalCount) {
				rval = AgentMetric.getAgentMetric(attributeURL, 8194);
			} else {
				// Reachable with any metric type cookie other than 1 or 2, because construction
				// never checks that cookie.
				throw new InternalException("unexpected calculator metric type");
			}
		} else if(getOperationCookie() == kCalculatorOperationAverage) {
			rval = AgentMetric.getAgentMetric(attributeURL, 1026);
		} else if((getOperationCookie() == kCalculatorOperationMin) ||
			 (getOperationCookie() == kCalculatorOperationMax)) {
			rval = AgentMetric.getAgentMetric(attributeURL, 258);
		} else {
			// Validated construction rejects other operation cookies, so this is reached only
			// through paths that skip validation, such as readExternal or the copy constructors.
			throw new InternalException("unexpected calculator operation type");
		}

		// The typed attribute is paired with the target agent as stored, which may be the null
		// kUseDefaultAgentSentinal.
		return Metric.getMetric(getTargetAgent(), rval);
	}

	public String getDatabaseRecordType() {
		return fDatabaseRecordType;
	}

	/**
	 * Return field-to-field const copy of this
	 *
	 * @return ESECalculatorDescriptor
	 */
	public AESEDescriptor generateSafeClone() {
		// Delegates to the copy constructor, so the clone is not validated again.
		return new ESECalculatorDescriptor(this);
	}

	/**
	 * Return field-to-field const clone-with-new-name of this
	 *
	 * @return ESECalculatorDescriptor
	 */
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new ESECalculatorDescriptor(newName, this);
	}

	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
		return new ESECalculatorDescriptor(newName, this);
	}

	public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
		return new ESECalculatorDescriptor(newOwningModuleID, this);
	}

	public String toString()
	{
		return "ESECalculatorDescriptor: "+getName()+" op: "+getOperationNameFromCookie(getOperationCookie())+" agent: "+getTargetAgent()+" target: "+getTargetAttribute();
	}

	public static String getOperationNameFromCookie(int opCookie) {

		// Returned for any cookie outside 1 to 4, such as 0 or 5. For example, 3 yields "min".
		String rval = "!!unknown cookie!!";
		switch(opCookie) {
			case kCalculatorOperationSum:
				rval = "sum";
				break;
			case kCalculatorOperationAverage:
				rval = "average";
				break;
			case kCalculatorOperationMin:
				rval = "min";
				break;
			case kCalculatorOperationMax:
				rval = "max";
				break;
		}
		return rval;
	}

	private void validateAndInitialize(ESEMetricGroupingID metricGrouping,
			int  operationCookie,
			int metrictypeCookie,
			AgentName targetAgent,
			AgentMetric targetAttribute,
			String databaseRecordType)
	throws ESEDescriptorException {

		// The operation cookie is checked whatever the activity, and before the other checks. The
		// first check that fails decides which localized error the caller sees.
		if(operationCookie != kCalculatorOperationSum &&
		   operationCookie != kCalculatorOperationAverage &&
		   operationCookie != kCalculatorOperationMin &&
		   operationCookie != kCalculatorOperationMax) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Calculator_Has_Illegal_Operation_Cookie_Error", getName(), false);
			throw new ESEDescriptorException("out of range operation cookie", message);
		}

		// Only individually active calculators need a target attribute and a grouping. Inactive
		// ones may keep both null.
		if(isIndividuallyActive() && targetAttribute == null) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Calculator_Has_No_Target_Metric_Error", getName(), false);
			throw new ESEDescriptorException("Active calculator must have a valid attribute defined.", message);
		}

		if(isIndividuallyActive() && metricGrouping == null) {
			ILocalizableMessage message = new FormattedLocalizableMessage("Calculator_Has_No_Input_Metric_Grouping_Error", getName(), false);
			throw new ESEDescriptorException("Active calculator must have a valid rule defined.", message);
		}

		// no more invariants to check:
		initialize(metricGrouping, operationCookie, metrictypeCookie, targetAgent, targetAttribute, databaseRecordType);
	}

	/**
	 * Plain assignment with no checks, shared by the validated path and the copy paths.
	 */
	private void initialize(ESEMetricGroupingID metricGrouping,
			int  operationCookie,
			int metrictypeCookie,
			AgentName targetAgent,
			AgentMetric targetAttribute,
			String databaseRecordType) {

		fMetricGrouping = metricGrouping;
		fOperationCookie = operationCookie;
		fMetricTypeCookie = metrictypeCookie;
		fTargetAgent = targetAgent;
		fTargetAttribute = targetAttribute;
		fDatabaseRecordType = databaseRecordType;
	}

	public void writeExternal(ObjectOutput out)
	throws IOException {

		// The write order must match readExternal field for field. Reordering or adding a field
		// here without the same change there would misread streams.
		super.writeExternal(out);
		out.writeObject(fMetricGrouping);
		out.writeInt(fOperationCookie);
		out.writeInt(fMetricTypeCookie);
		out.writeObject(fTargetAgent);
		out.writeObject(fTargetAttribute);
		out.writeObject(fDatabaseRecordType);
	}

	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {

		super.readExternal(in);
		// Values are taken as written, with no validation, so an out-of-range cookie read here
		// reaches getCorrectlyTypedMetric unchecked.
		fMetricGrouping = (ESEMetricGroupingID) in.readObject();
		fOperationCookie = in.readInt();
		fMetricTypeCookie = in.readInt();
		fTargetAgent = (AgentName) in.readObject();
		fTargetAttribute = (AgentMetric) in.readObject();
		fDatabaseRecordType = (String)in.readObject();
	}
}
