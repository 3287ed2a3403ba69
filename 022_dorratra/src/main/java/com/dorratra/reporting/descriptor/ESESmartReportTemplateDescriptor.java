/*
 * Describes a report-template construct of a management module by pairing the base descriptor's
 * names and owning module with a SmartReportsTemplate. Each constructor that takes a template
 * stores the result of template.copy() rather than the passed instance. The generateSafeClone
 * overloads and the nested factory all go through these constructors, either keeping the names and
 * swapping the template, or keeping the template and changing the name or owning module.
 * writeExternal and readExternal handle the base state first and the template second, so both must
 * keep that order.
 */
package com.dorratra.reporting.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.descriptor.ILocalizedBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.reporting.common.SmartReportsTemplate;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Descriptor of a report template construct of a management module: its names and the template
 * (its elements).
 */
public class ESESmartReportTemplateDescriptor extends AESEBundledDescriptor
{
	private static final long serialVersionUID = 1L;

	/**
	 * One stateless factory instance serves every caller, since its methods only call
	 * constructors.
	 */
	private static final ILocalizedBundledDescriptorFactory<ESESmartReportTemplateDescriptor> sDescriptorFactory = new ReportTemplateDescriptorFactory();

	public static IBundledDescriptorFactory getDescriptorFactory()
	{
		return sDescriptorFactory;
	}

	private SmartReportsTemplate fTemplate;

	/**
	 * A new template (a report element alone) named as the bootstrap descriptor.
	 */
	public ESESmartReportTemplateDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException
	{
		// The new template takes the bootstrap descriptor's name, so a fresh construct and its
		// template start out with the same name.
		this(bootstrapDescriptor, new SmartReportsTemplate(bootstrapDescriptor.getName()));
	}

	public ESESmartReportTemplateDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, SmartReportsTemplate template) throws ESEDescriptorException
	{
		super(bootstrapDescriptor);
		// A null template fails here with the descriptor exception, before copy() is called on it.
		validateOrThrow(template != null, "the template must not be null");
		fTemplate = template.copy();
	}

	/**
	 * The same construct with another template.
	 */
	public ESESmartReportTemplateDescriptor(ESESmartReportTemplateDescriptor toClone, SmartReportsTemplate template)
	{
		super(toClone);
		fTemplate = template.copy();
	}

	public ESESmartReportTemplateDescriptor(ESESmartReportTemplateDescriptor toClone)
	{
		// Passes the source's own template, which the delegated constructor then copies, so the
		// clone and the source do not hold the same template object.
		this(toClone, toClone.fTemplate);
	}

	public ESESmartReportTemplateDescriptor(LocalizedStringMap newName, ESESmartReportTemplateDescriptor toClone) throws BadlyFormedNameException
	{
		super(newName, toClone);
		fTemplate = toClone.fTemplate.copy();
	}

	public ESESmartReportTemplateDescriptor(String newName, ESESmartReportTemplateDescriptor toClone) throws BadlyFormedNameException
	{
		super(newName, toClone);
		fTemplate = toClone.fTemplate.copy();
	}

	public ESESmartReportTemplateDescriptor(ESEModuleID newOwningModuleID, ESESmartReportTemplateDescriptor toClone)
	{
		super(newOwningModuleID, toClone);
		fTemplate = toClone.fTemplate.copy();
	}

	/**
	 * Leaves fTemplate null; readExternal must run before the template is used.
	 */
	public ESESmartReportTemplateDescriptor()
	{
		// used for serialization
		super();
	}

	/**
	 * @return the template (callers edit a copy of it)
	 */
	public SmartReportsTemplate getSmartReportsTemplate()
	{
		// Returns the held instance itself, not a copy.
		return fTemplate;
	}

	public ItemType getType()
	{
		return ReportTemplateItemType.kReportTemplateType;
	}

	public String getTypeNameSingularLocalizationKey()
	{
		return "Report_Template_Noun";
	}

	public String getTypeNamePluralLocalizationKey()
	{
		return "Report_Template_Plural_Noun";
	}

	public AESEDescriptor generateSafeClone()
	{
		return new ESESmartReportTemplateDescriptor(this);
	}

	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
	{
		return new ESESmartReportTemplateDescriptor(newName, this);
	}

	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
	{
		return new ESESmartReportTemplateDescriptor(newName, this);
	}

	public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID)
	{
		return new ESESmartReportTemplateDescriptor(newOwningModuleID, this);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// The template goes after the base descriptor's fields, matching the order readExternal
		// reads them in.
		fTemplate.writeTo(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// Replaces the field with a newly read template rather than filling in an existing one, so
		// this also works after the no-argument constructor.
		fTemplate = SmartReportsTemplate.readFrom(in);
	}

	/**
	 * Makes the report template descriptors (a wrapped object is a SmartReportsTemplate).
	 */
	private static class ReportTemplateDescriptorFactory implements ILocalizedBundledDescriptorFactory<ESESmartReportTemplateDescriptor>
	{
		public ESESmartReportTemplateDescriptor cloneDescriptor(ESESmartReportTemplateDescriptor descriptorToClone)
		{
			return new ESESmartReportTemplateDescriptor(descriptorToClone);
		}

		public ESESmartReportTemplateDescriptor cloneDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESESmartReportTemplateDescriptor descriptorToClone)
				throws ESEDescriptorException
		{
			// Takes its names from the bootstrap descriptor and only its template from the
			// descriptor being cloned.
			return new ESESmartReportTemplateDescriptor(bootstrapDescriptor, descriptorToClone.fTemplate);
		}

		public ESESmartReportTemplateDescriptor getRenamedDescriptor(String newName, ESESmartReportTemplateDescriptor descriptorToClone) throws BadlyFormedNameException
		{
			return new ESESmartReportTemplateDescriptor(newName, descriptorToClone);
		}

		public ESESmartReportTemplateDescriptor getRenamedDescriptor(LocalizedStringMap newName, ESESmartReportTemplateDescriptor descriptorToClone)
				throws BadlyFormedNameException
		{
			return new ESESmartReportTemplateDescriptor(newName, descriptorToClone);
		}

		public ESESmartReportTemplateDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException
		{
			return new ESESmartReportTemplateDescriptor(bootstrapDescriptor);
		}

		public ESESmartReportTemplateDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object objectToWrap)
				throws ESEDescriptorException
		{
			// The cast throws ClassCastException when objectToWrap is not a SmartReportsTemplate;
			// a null objectToWrap passes the cast and is then rejected by the template null check.
			return new ESESmartReportTemplateDescriptor(bootstrapDescriptor, (SmartReportsTemplate) objectToWrap);
		}

		public ESESmartReportTemplateDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
				ESESmartReportTemplateDescriptor descriptorToClone, Object objectToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException
		{
			ESESmartReportTemplateDescriptor descriptor = new ESESmartReportTemplateDescriptor(bootstrapDescriptor, (SmartReportsTemplate) objectToWrap);
			// Only when asked does the new descriptor take over the clone's individually-active
			// flag; otherwise it keeps whatever the bootstrap-based constructor set.
			if (setInitiallyActiveFromClone)
			{
				descriptor.setIndividuallyActive(descriptorToClone.isIndividuallyActive());
			}
			return descriptor;
		}
	}
}
