/*
 * Describes the health item under one frontend. fromFrontend names it by appending the word Health
 * to the frontend descriptor's name and records the frontend id as parent; getFrontendID reads
 * that parent back with a cast. Each item gets the fixed label Health, category FRONTEND, and
 * false for the superclass flag that FrontendDescriptor sets to true. The mmName overloads produce
 * a health name either from a frontend name or from an already valid frontend health summary
 * metric prefix.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.appmap.common.mm.type.FrontendHealthItemtype;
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
 * Descriptor for frontend health item
 */
public class FrontendHealthDescriptor extends AEntityDescriptor {

	private static final long serialVersionUID = 1L;
	/**
	 * Fixed label shared by every health item; the same word is repeated as a separate literal in
	 * fromFrontend to build the name.
	 */
	private static final LocalizedStringMap kLabels = TriageMapDescriptorUtil.createLocalizedMap("Health");

	private FrontendHealthDescriptor(LocalizedStringMap name, ESEFrontendID inFrontendID) throws BadlyFormedNameException,
			ESEDescriptorException {
		super(name, kLabels, FrontendHealthItemtype.kFrontendHealthItemType, false, EntityCategory.FRONTEND);
		// The parent is set after the superclass constructor, which links this item to its
		// frontend.
		setParentEntityID(inFrontendID);
	}

	/**
	 * Build from a frontend item
	 * 
	 * @param inFrontendID
	 * @param inFrontendDesc
	 * @throws ESEDescriptorException
	 */
	public static FrontendHealthDescriptor fromFrontend(ESEFrontendID inFrontendID, FrontendDescriptor inFrontendDesc) throws ESEDescriptorException,
			BadlyFormedNameException {
		// Name example: a frontend descriptor named N gives N with Health appended as a metric
		// path element. inFrontendDesc and its names must be non-null, because they are read
		// before construction.
		return new FrontendHealthDescriptor(TriageMapDescriptorUtil.createLocalizedMap(TriageMapDescriptorUtil.aggregateAsMetricPath(inFrontendDesc.getNames()
				.getString(), "Health")), inFrontendID);
	}

	@Deprecated
	public FrontendHealthDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESEFrontendID inFrontendID) throws BadlyFormedNameException,
			ESEDescriptorException {
		// Same setup as the private constructor, but the naming input comes from a bootstrap
		// descriptor; the frontend parent is still set afterwards.
		super(bootstrapDescriptor, kLabels, FrontendHealthItemtype.kFrontendHealthItemType, false, EntityCategory.FRONTEND);
		setParentEntityID(inFrontendID);
	}

	public FrontendHealthDescriptor(FrontendHealthDescriptor toClone) {
		super(toClone);
	}

	public FrontendHealthDescriptor(ESEModuleID moduleID, FrontendHealthDescriptor toClone) {
		super(moduleID, toClone);
	}

	@Deprecated
	public FrontendHealthDescriptor() {
		super();
	}

	public String getTypeNameSingularLocalizationKey() {
		return "Frontend_Health_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "Frontend_Health_Plural_Noun";
	}

	@Override
	public ItemType getType() {
		return FrontendHealthItemtype.kFrontendHealthItemType;
	}

	@Override
	public AESEDescriptor generateSafeClone() {
		return new FrontendHealthDescriptor(this);
	}

	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new FrontendHealthDescriptor(this);
	}

	public IBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
		return new FrontendHealthDescriptor(newOwningModuleID, this);
	}

	public ESEFrontendID getFrontendID() {
		// Casts the stored parent, which fails with ClassCastException if the parent is an id of
		// another type.
		return (ESEFrontendID) getParentEntityID();
	}

	/**
	 * Provide the map name of Frontend Health item, under a given frontend
	 * @param inFrontendName
	 */
	public static String mmName(String inFrontendName) {
		try {
			// The health prefix is built directly from the frontend name and its path is returned
			// with nothing appended. A badly formed name becomes UnexpectedExceptionError.
			return AppMapMetricUtil.getFrontendHealthSummaryMetricPrefix(inFrontendName).getPathURL();
		} catch (BadlyFormedNameException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Provide the map name of Frontend Health item.
	 * Throw an exception if you don't provide a valid frontend health metric prefix
	 * @param inFeHealthMetricPrefix
	 * @throws BadlyFormedNameException 
	 */
	public static String mmName(AgentMetricPrefix inFeHealthMetricPrefix) throws BadlyFormedNameException{
		// Returns the path unchanged only for a prefix that the health validator approves;
		// anything else falls through to the exception below.
		if(AppMapMetricUtil.validateFrontendHealthSummaryMetricPrefix(inFeHealthMetricPrefix)){
			return inFeHealthMetricPrefix.getPathURL();
		}
		throw new BadlyFormedNameException("Invalid frontend health metric prefix: " + inFeHealthMetricPrefix);
	}
	
	
	/*******************************************************************************************************************
	 * Serialization delegates to the superclass.
	 ******************************************************************************************************************/
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Writes nothing to the stream beyond the superclass data.
		super.writeExternal(out);
	}

	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}
	
}
