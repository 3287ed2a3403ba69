package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Metric grouping descriptor. In this descriptor the item is always forced to be active
 */

public class ESEMetricGroupingDescriptor extends AMetricGroupingDescriptor
{
	private static final long serialVersionUID = 1340980738584427934L;
	/**
	 * One factory instance serves every metric grouping descriptor and is handed out by
	 * getDescriptorFactory.
	 */
	private static final IBundledDescriptorFactory sDescriptorFactory = new MetricGroupingDescriptorFactory();
	/**
	 * Name used for a metric grouping whose internal name is not known
	 */
	public static final String kUnknownMissingMetricGroupingName = "*^UnknownMissingMetricGrouping^*"; //$NON-NLS-1$
	/**
	 * When true and the grouping refers to an agent metric grouping, its agent expression is taken
	 * from the owning management module, not from fFullAttributeSpecifier.
	 */
	private boolean fUseAgentExpressionFromManagementModule;
	private OldMetricSpecifier fFullAttributeSpecifier;

	/**
	 * @return IBundledDescriptorFactory
	 */
	public static IBundledDescriptorFactory getDescriptorFactory()
	{
		return sDescriptorFactory;
	}
	

	/**
	 * Fully general constructor for client side use
	 * @param name LocalizedStringMap containing the typed names of this management module grouping
	 * @param initiallyActive ignored; the descriptor is always created active
	 * @param moduleID the ManagementModuleID of the owning grouping
	 * @param useAgentExpression boolean indicating whether, if this descriptor refers to an agent
	 *                        metric grouping, its agent expression should be taken from the
	 *                        owning Management Module Descriptor
	 * @throws ESEDescriptorException if fullAttributeSpec is null
	 */

	/*
	 * There is no check that the name argument is not null.
	 */

	public ESEMetricGroupingDescriptor(
		LocalizedStringMap name,
		boolean initiallyActive,
		ESEModuleID moduleID,
		boolean useAgentExpression,
		OldMetricSpecifier fullAttributeSpec)
		throws com.dorratra.introscope.spec.metric.BadlyFormedNameException, ESEDescriptorException
	{
		// Always passes true as the active flag, so initiallyActive has no effect and every
		// descriptor built here is active.
		super(name, true, moduleID, MetricGroupingItemType.kMetricGroupingItemType);
		// Runs after super because it sets fields of this class; it throws ESEDescriptorException
		// when fullAttributeSpec is null.
		validateAndInitialize(useAgentExpression, fullAttributeSpec);
	}

	/**
	 * 
	 * @param name
	 * @param initiallyActive
	 * @param moduleID
	 * @param useAgentExpression
	 * @param fullAttributeSpec
	 * @throws BadlyFormedNameException
	 * @throws ESEDescriptorException
	 */
	public ESEMetricGroupingDescriptor(
			String name,
			boolean initiallyActive,
			ESEModuleID moduleID,
			boolean useAgentExpression,
			OldMetricSpecifier fullAttributeSpec)
			throws com.dorratra.introscope.spec.metric.BadlyFormedNameException, ESEDescriptorException
		{
			super(name, true, moduleID, MetricGroupingItemType.kMetricGroupingItemType);
			validateAndInitialize(useAgentExpression, fullAttributeSpec);
		}
	
	/**
	 * a constructor that does not allow setting of "use agent expression from management module"; it is always false
	 * 
	 * @param bootstrapDescriptor
	 * @param fullAttributeSpec
	 * @throws ESEDescriptorException
	 */
	public ESEMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, OldMetricSpecifier fullAttributeSpec) throws ESEDescriptorException
	{
		// The agent expression flag is always false on this path.
		this(bootstrapDescriptor, false, fullAttributeSpec);
	}

	/**
	 * creates a ESEMetricGroupingDescriptor from a bootstrap descriptor
	 * 
	 * @param bootstrapDescriptor
	 * @param useAgentExpression
	 * @param fullAttributeSpec
	 * @throws ESEDescriptorException
	 */
	public ESEMetricGroupingDescriptor(
		ESEBootstrapDescriptor bootstrapDescriptor,
		boolean useAgentExpression,
		OldMetricSpecifier fullAttributeSpec)
		throws ESEDescriptorException
	{
		// The base class gets an active bootstrap descriptor; an inactive one is swapped for an
		// active copy with the same names and module ID.
		super(
			ESEMetricGroupingDescriptor.forceActive(bootstrapDescriptor));
		validateAndInitialize(useAgentExpression, fullAttributeSpec);
	}

	public ESEMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor)
		throws ESEDescriptorException, BadlyFormedNameException
	{
		// The default spec matches any domain and any agent name but no agent metric, so the
		// grouping selects no metrics until it is given another spec.
		this(bootstrapDescriptor, false, new OldMetricSpecifier(
			com.dorratra.introscope.spec.server.DomainSpecifier.getMatchAnyDomainSpecifier(),
			com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain.getMatchAnyAgentNameSpecifier(),
			com.dorratra.introscope.spec.server.AgentMetricSpecifier.getMatchNoneAgentMetricSpecifier()));
	}
	/**
	 * Constructs a new ESEMetricGroupingDescriptor out of this metric grouping and a bootstrap descriptor
	 * 
	 * @param bootstrapDescriptor
	 * @param toClone
	 * @throws ESEDescriptorException
	 */

	public ESEMetricGroupingDescriptor(
		ESEBootstrapDescriptor bootstrapDescriptor,
		ESEMetricGroupingDescriptor toClone)
		throws ESEDescriptorException
	{
		// Flag and specifier come from toClone; the specifier instance itself is handed on, not
		// copied.
		this(
			bootstrapDescriptor,
			toClone.isUseAgentExpressionFromManagementModule(),
			toClone.getMetricSpecifier());
	}
	/**
	 * Constructs a new ESEMetricGroupingDescriptor out of this metric grouping and new attribute specifier @param fullAttributeSpec @throws ESEDescriptorException
	 */
	public ESEMetricGroupingDescriptor(ESEMetricGroupingDescriptor toClone, OldMetricSpecifier fullAttributeSpec)
		throws ESEDescriptorException
	{
		// The agent expression flag is reset to false, not taken from toClone.
		this(toClone, false, fullAttributeSpec);
	}

	public ESEMetricGroupingDescriptor(
		ESEMetricGroupingDescriptor toClone,
		boolean useAgentExpression,
		OldMetricSpecifier fullAttributeSpec)
		throws ESEDescriptorException
	{
		super(ESEMetricGroupingDescriptor.forceActive(toClone));
		validateAndInitialize(useAgentExpression, fullAttributeSpec);
	}
	/**
	 * Copy constructor; the copy is always active
	 * @param toClone
	 */

	public ESEMetricGroupingDescriptor(ESEMetricGroupingDescriptor toClone)
	{
		// No null check here; the specifier is taken as is from toClone.
		super(ESEMetricGroupingDescriptor.forceActive(toClone));
		initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
	}

	/**
	 * safe copy constructor
	 * @param newName LocalizedStringMap of the new names for the metric grouping
	 * @param toClone ESEMetricGroupingDescriptor
	 * @throws BadlyFormedNameException
	 */
	public ESEMetricGroupingDescriptor(LocalizedStringMap newName, ESEMetricGroupingDescriptor toClone)
		throws com.dorratra.introscope.spec.metric.BadlyFormedNameException
	{
		super(newName, ESEMetricGroupingDescriptor.forceActive(toClone));
		initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
	}

	public ESEMetricGroupingDescriptor(String newName, ESEMetricGroupingDescriptor toClone)
	throws com.dorratra.introscope.spec.metric.BadlyFormedNameException
	{
		super(newName, ESEMetricGroupingDescriptor.forceActive(toClone));
		initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
	}

    /**
     * 
     * @param newOwningModuleID
     * @param toClone
     */
	public ESEMetricGroupingDescriptor(ESEModuleID newOwningModuleID, ESEMetricGroupingDescriptor toClone)
	{
		super(newOwningModuleID, ESEMetricGroupingDescriptor.forceActive(toClone));
		initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
	}

	/**
	 * default constructor, needed for Externalization
	 */
	public ESEMetricGroupingDescriptor()
	{
	}

	/**
	 * Returns the same instance when it is already active, otherwise a new active copy typed as a
	 * metric grouping.
	 */
	private static ESEBootstrapDescriptor forceActive(ESEBootstrapDescriptor bootstrapDescriptor)
	{
		try
		{
			boolean currentlyActive = bootstrapDescriptor.isIndividuallyActive();
			if (currentlyActive)
			{
				return bootstrapDescriptor;
			}
			else
			{
				return new ESEBootstrapDescriptor(
					bootstrapDescriptor.getNames(),
					true,
					bootstrapDescriptor.getModuleID(),
					MetricGroupingItemType.kMetricGroupingItemType);
			}
		}
		catch (ESEDescriptorException p_ESEDescriptorException)
		{
			// Neither exception is expected, since the inputs come from a descriptor that already
			// exists. If the assertion does not stop execution, the original, possibly inactive,
			// descriptor is returned.
			Assertion.wilyAssert(false);
			return bootstrapDescriptor;
		}
		catch (BadlyFormedNameException p_BadlyFormedNameException)
		{
			Assertion.wilyAssert(false);
			return bootstrapDescriptor;
		}
	}

	private static ESEMetricGroupingDescriptor forceActive(ESEMetricGroupingDescriptor metricGroupingDescriptor)
	{
		try
		{
			boolean currentlyActive = metricGroupingDescriptor.isIndividuallyActive();
			if (currentlyActive)
			{
				return metricGroupingDescriptor;
			}
			else
			{
				// This constructor always passes true to super, so the result is active and does
				// not pass through forceActive again. The flag and specifier are carried over
				// unchanged.
				return new ESEMetricGroupingDescriptor(
					metricGroupingDescriptor.getNames(),
					true,
					metricGroupingDescriptor.getModuleID(),
					metricGroupingDescriptor.isUseAgentExpressionFromManagementModule(),
					metricGroupingDescriptor.getMetricSpecifier());
			}
		}
		catch (ESEDescriptorException p_ESEDescriptorException)
		{
			Assertion.wilyAssert(false);
			return metricGroupingDescriptor;
		}
		catch (BadlyFormedNameException p_BadlyFormedNameException)
		{
			Assertion.wilyAssert(false);
			return metricGroupingDescriptor;
		}
	}

	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor
     */
    @Override
	public String getTypeNameSingularLocalizationKey()
	{
		return "MetricGrouping_Noun"; //$NON-NLS-1$
	}

    @Override
	public String getTypeNamePluralLocalizationKey()
	{
		return "MetricGrouping_Plural_Noun"; //$NON-NLS-1$
	}

	public OldMetricSpecifier getMetricSpecifier()
	{
		return fFullAttributeSpecifier;
	}

	public boolean isUseAgentExpressionFromManagementModule()
	{
		return this.fUseAgentExpressionFromManagementModule;
	}

	/**
	 * Only the flag changes; the specifier and active state stay as they are.
	 */
	public void setUseAgentExpressionFromManagementModule(boolean useAgentExpressionFromManagementModule)
	{
		fUseAgentExpressionFromManagementModule = useAgentExpressionFromManagementModule;
	}
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor
     */
    @Override
	public AESEDescriptor generateSafeClone()
	{
		// The clone is always active and shares this descriptor's specifier instance.
		return new ESEMetricGroupingDescriptor(this);
	}
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor
     */
    @Override
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
	{
		return new ESEMetricGroupingDescriptor(newName, this);
	}
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor
     */        
    @Override
	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
	{
		return new ESEMetricGroupingDescriptor(newName, this);
	}
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor
	 */
    @Override
	public AESEBundledDescriptor generateSafeClone(ESEModuleID newModuleID)
	{
		return new ESEMetricGroupingDescriptor(newModuleID, this);
	}

	/**
	 * Needs a non-null specifier; an instance made with the no-argument constructor has none until
	 * readExternal runs.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ESEMetricGrouping: ");
		sb.append(getName());
		sb.append(" specCount: ");
		sb.append(getMetricSpecifier().getEntryCount());
		sb.append(" spec: ");
		sb.append(getMetricSpecifier().toString());
		return sb.toString();
	}

	private void validateAndInitialize(
		boolean useAgentExpression,
		OldMetricSpecifier fullAttributeSpec)
		throws ESEDescriptorException
	{
		// A null spec is refused; an empty grouping still needs a real specifier object.
		validateOrThrow(fullAttributeSpec != null, "attribute spec must not be null (make a real spec with an empty string)");
		initialize(useAgentExpression, fullAttributeSpec);
	}

	private void initialize(boolean useAgentExpression, OldMetricSpecifier fullAttributeSpec)
	{
		fUseAgentExpressionFromManagementModule = useAgentExpression;
		fFullAttributeSpecifier = fullAttributeSpec;
	}

	/**
	 * Write order must match readExternal exactly: superclass state, then the flag, then the
	 * specifier.
	 */
	public void writeExternal(ObjectOutput p_out) throws IOException
	{
		super.writeExternal(p_out);
		p_out.writeBoolean(fUseAgentExpressionFromManagementModule);
		p_out.writeObject(fFullAttributeSpecifier);
	}

	public void readExternal(ObjectInput p_in) throws IOException, ClassNotFoundException
	{
		super.readExternal(p_in);
		fUseAgentExpressionFromManagementModule = p_in.readBoolean();
		// The stream must hold an OldMetricSpecifier at this point, or the cast fails with
		// ClassCastException.
		fFullAttributeSpecifier = (OldMetricSpecifier) p_in.readObject();
	}
	
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#getType
	 */
	public ItemType getType()
	{
		return MetricGroupingItemType.kMetricGroupingItemType;
	}
}
