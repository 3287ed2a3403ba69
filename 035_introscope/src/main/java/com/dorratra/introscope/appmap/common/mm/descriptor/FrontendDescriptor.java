/*
 * Describes one frontend entity on the map. Its name is the path of the frontend summary metric
 * prefix, and its label is the short frontend name. fromName computes that path from a plain name,
 * while fromAppMapMetric accepts a prefix, validates it, and uses the prefix's last segment as the
 * label. Unlike the health and customer experience descriptors, it sets no parent entity and
 * passes true to the superclass. The mmName overloads expose the same name computation to callers
 * that need only the string.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.type.FrontendItemtype;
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

/**
 * Descriptor for a specific frontend 
 */
public class FrontendDescriptor extends AEntityDescriptor {

	private static final long serialVersionUID = 1L;

	private FrontendDescriptor(LocalizedStringMap name, LocalizedStringMap label) throws BadlyFormedNameException, ESEDescriptorException {
		// The label comes from the caller rather than a constant, so each frontend shows its own
		// name.
		super(name, label, FrontendItemtype.kFrontendItemType, true, EntityCategory.FRONTEND);
	}

	/**
	 * Build the descriptor from frontend name; the frontend name is used as label.
	 * @param inFrontendName
	 * @throws BadlyFormedNameException
	 * @throws ESEDescriptorException
	 */
	public static FrontendDescriptor fromName(String inFrontendName) throws BadlyFormedNameException, ESEDescriptorException {
		// Example: for frontend name F, the name is the path of F's frontend summary metric prefix
		// and the label is F itself. A badly formed F surfaces from mmName as
		// UnexpectedExceptionError, not as the declared BadlyFormedNameException.
		return new FrontendDescriptor(TriageMapDescriptorUtil.createLocalizedMap(mmName(inFrontendName)), TriageMapDescriptorUtil
				.createLocalizedMap(inFrontendName));
	}

	/**
	 * Build the descriptor from a frontend metric prefix; its last segment is used as label.
	 * @param inFrontendMetricPrefix
	 * @throws BadlyFormedNameException
	 * @throws ESEDescriptorException
	 */
	public static FrontendDescriptor fromAppMapMetric(AgentMetricPrefix inFrontendMetricPrefix) throws BadlyFormedNameException, ESEDescriptorException {
		// mmName is evaluated first as the first argument, so an invalid prefix throws before its
		// last segment is read for the label.
		return new FrontendDescriptor(TriageMapDescriptorUtil.createLocalizedMap(mmName(inFrontendMetricPrefix)), TriageMapDescriptorUtil
				.createLocalizedMap(inFrontendMetricPrefix.getLastSegment()));
	}

	@Deprecated
	public FrontendDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, LocalizedStringMap label) throws BadlyFormedNameException, ESEDescriptorException {
		// Takes its naming input from a bootstrap descriptor; the caller still supplies the label.
		super(bootstrapDescriptor, label, FrontendItemtype.kFrontendItemType, true, EntityCategory.FRONTEND);
	}

	public FrontendDescriptor(FrontendDescriptor toClone) {
		super(toClone);
	}

	public FrontendDescriptor(ESEModuleID moduleID, FrontendDescriptor toClone) {
		super(moduleID, toClone);
	}

	public FrontendDescriptor() {
		super();
	}
	
	public String getTypeNameSingularLocalizationKey() {
		return "Frontend_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "Frontend_Plural_Noun";
	}

	@Override
	public ItemType getType() {
		return FrontendItemtype.kFrontendItemType;
	}

	@Override
	public AESEDescriptor generateSafeClone() {
		return new FrontendDescriptor(this);
	}

	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new FrontendDescriptor(this);
	}

	public IBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
		return new FrontendDescriptor(newOwningModuleID, this);
	}

	/**
	 * Provide the name under the map, which is based on frontend name
	 * @param inFrontendName
	 */
	public static String mmName(String inFrontendName){
		try {
			// Builds the frontend summary prefix for the name and returns its path. A badly formed
			// name is wrapped in UnexpectedExceptionError.
			return AppMapMetricUtil.getFrontendSummaryMetricPrefix(inFrontendName).getPathURL();
		} catch (BadlyFormedNameException e) {
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * Provide the name under the map, which is forced to be frontend summary metric prefix
	 * @param inFrontendMetricPrefix
	 * @throws BadlyFormedNameException
	 */
	public static String mmName(AgentMetricPrefix inFrontendMetricPrefix) throws BadlyFormedNameException{
		// The prefix must already be a frontend summary prefix. Its path is returned unchanged,
		// with no label appended, and any other prefix throws.
		if(AppMapMetricUtil.validateFrontendSummaryMetricPrefix(inFrontendMetricPrefix)){
			return inFrontendMetricPrefix.getPathURL();
		}
		else{
			throw new BadlyFormedNameException("Invalid frontend metric prefix: " + inFrontendMetricPrefix);
		}
	}
}
