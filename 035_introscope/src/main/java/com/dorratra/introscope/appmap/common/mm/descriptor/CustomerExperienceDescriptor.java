/*
 * Describes the Customer Experience entity that sits under one business transaction on the map.
 * fromBT derives the name from the transaction descriptor's name plus a fixed label and records
 * the transaction id as the parent entity. The copy constructors carry that parent over, and
 * getBusinessTransactionID reads it back. The static mmName overloads build a map name by
 * appending the same label to a transaction summary metric path, either from service and
 * transaction names or from an existing prefix, without creating a descriptor. Serialization adds
 * nothing beyond what the superclass writes.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTransactionID;
import com.dorratra.introscope.appmap.common.mm.type.CustomerExperienceItemType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Descriptor of Customer Experience item
 */
public class CustomerExperienceDescriptor extends AEntityDescriptor {

	private static final long serialVersionUID = 1L;

	private static final String kLabelString = "Customer Experience";
	/**
	 * Shared label for every instance, and also the last element appended to names by fromBT and
	 * by both mmName overloads, so changing kLabelString changes both the displayed label and the
	 * generated names.
	 */
	public static final LocalizedStringMap kLabels = TriageMapDescriptorUtil.createLocalizedMap(kLabelString);

	/*******************************************************************************************************************
	 * Constructor
	 ******************************************************************************************************************/
	private CustomerExperienceDescriptor(LocalizedStringMap name, ESEBusinessTransactionID btID) throws BadlyFormedNameException,
			ESEDescriptorException {
		// Every instance gets the fixed kLabels label and category BUSINESS; the caller supplies
		// only the name, and the parent link is set right after the superclass is built.
		super(name, kLabels, CustomerExperienceItemType.kCustomerExperienceItemType, false, EntityCategory.BUSINESS);
		initializeAndValidate(btID);
	}

	/**
	 * Build the Customer Experience descriptor of a given BT; the BT id becomes the parent entity.
	 * 
	 * @param btID
	 * @param btDesc
	 * @throws ESEDescriptorException
	 */
	public static CustomerExperienceDescriptor fromBT(ESEBusinessTransactionID btID, BusinessTransactionDescriptor btDesc) throws ESEDescriptorException,
			BadlyFormedNameException {
		// The name is the BT descriptor's name string with kLabelString appended as a metric path
		// element. btDesc and its names must be non-null, because they are read before the
		// constructor runs.
		return new CustomerExperienceDescriptor(TriageMapDescriptorUtil.createLocalizedMap(TriageMapDescriptorUtil.aggregateAsMetricPath(btDesc.getNames()
				.getString(), kLabelString)), btID);
	}

	@Deprecated
	public CustomerExperienceDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESEBusinessTransactionID btID) throws BadlyFormedNameException,
			ESEDescriptorException {
		// Same setup as the private constructor, but the naming input comes from a bootstrap
		// descriptor instead of a computed name.
		super(bootstrapDescriptor, kLabels, CustomerExperienceItemType.kCustomerExperienceItemType, false, EntityCategory.BUSINESS);
		initializeAndValidate(btID);
	}

	/*******************************************************************************************************************
	 * Copy constructor
	 ******************************************************************************************************************/
	public CustomerExperienceDescriptor(CustomerExperienceDescriptor toClone) {
		super(toClone);
		// The parent id is read back from the source and set again, so the copy stays linked to
		// the same business transaction.
		initialize(toClone.getBusinessTransactionID());
	}

	/*******************************************************************************************************************
	 * Apply a new owning module
	 ******************************************************************************************************************/
	public CustomerExperienceDescriptor(ESEModuleID moduleID, CustomerExperienceDescriptor toClone) {
		super(moduleID, toClone);
		// Same as the one-argument copy, but owned by moduleID; the transaction parent is carried
		// over in the same way.
		initialize(toClone.getBusinessTransactionID());
	}

	/*******************************************************************************************************************
	 * Constructor for Externalizable interface
	 ******************************************************************************************************************/
	public CustomerExperienceDescriptor() {
		super();
	}

	private void initializeAndValidate(ESEBusinessTransactionID inBTID) {
		// A null id is passed on to setParentEntityID as given.
		initialize(inBTID);
	}

	private void initialize(ESEBusinessTransactionID inBTID) {
		setParentEntityID(inBTID);
	}

	public String getTypeNameSingularLocalizationKey() {
		return "Customer_Experience_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "Customer_Experience_Plural_Noun";
	}
	
	@Override
	public ItemType getType() {
		return CustomerExperienceItemType.kCustomerExperienceItemType;
	}

	/**
	 * Copies through the copy constructor, so the clone keeps the parent transaction id.
	 */
	@Override
	public AESEDescriptor generateSafeClone() {
		return new CustomerExperienceDescriptor(this);
	}
	
	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new CustomerExperienceDescriptor(this);
	}

	public IBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
		return new CustomerExperienceDescriptor(newOwningModuleID, this);
	}

	public ESEBusinessTransactionID getBusinessTransactionID() {
		// Casts the stored parent id, which fails with ClassCastException if the parent was set to
		// an id of another type.
		return (ESEBusinessTransactionID) getParentEntityID();
	}
	
	/**
	 * Provide the map name of Customer Experience item, under a given Business Transaction
	 * @param inBusinessServiceName
	 * @param inBusinessTransactionName
	 */
	public static String mmName(String inBusinessServiceName, String inBusinessTransactionName){
		try {
			// Builds the BT summary metric prefix from the two names, takes its path, and appends
			// the label. A BadlyFormedNameException is rethrown wrapped in
			// UnexpectedExceptionError, so callers see no checked exception.
			return TriageMapDescriptorUtil.aggregateAsMetricPath(AppMapMetricUtil.getBTSummaryMetricPrefix(inBusinessServiceName, inBusinessTransactionName).getPathURL(), kLabelString);
		} catch (BadlyFormedNameException e) {
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * Provide the map name of Customer Experience item, under a given BT
	 * Throw an exception if you provide an invalid business transaction metric prefix
	 * @param btMetricPrefix
	 * @throws BadlyFormedNameException 
	 */
	public static String mmName(AgentMetricPrefix btMetricPrefix) throws BadlyFormedNameException{
		// Only a prefix that the BT summary validator accepts gets the label appended; any other
		// prefix throws instead.
		if(AppMapMetricUtil.validateBTSummaryMetricPrefix(btMetricPrefix)){
			return TriageMapDescriptorUtil.aggregateAsMetricPath(btMetricPrefix.getPathURL(), kLabelString);
		}
		else{
			throw new BadlyFormedNameException("Invalid  business transaction metric prefix: " + btMetricPrefix);
		}
	}
	
	/*******************************************************************************************************************
	 * Serialization delegates to the superclass.
	 ******************************************************************************************************************/
	public void writeExternal(final ObjectOutput out) throws IOException {
		// No fields of its own are written, so the superclass format is the whole stream format
		// for this type.
		super.writeExternal(out);
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}
}
