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
 * Module-owned metric grouping defined by a metric specifier, plus a flag for taking agent
 * expressions from the management module. Every constructor that builds from data forces the
 * grouping active.
 */
public class ESEMetricGroupingDescriptor extends AMetricGroupingDescriptor 
{
    private static final long serialVersionUID = 1340980738584427934L;
    
    private static final IBundledDescriptorFactory sDescriptorFactory = new MetricGroupingDescriptorFactory();
    
    public static IBundledDescriptorFactory getDescriptorFactory()
    {
        return sDescriptorFactory;
    }
	
	public static final String kUnknownMissingMetricGroupingName = "*^UnknownMissingMetricGrouping^*";
	
	private boolean fUseAgentExpressionFromManagementModule;
	/**
	 * Set by every constructor except the no-arg one. Validating constructors reject null, while
	 * copy constructors take the source's value as it stands.
	 */
	private OldMetricSpecifier fFullAttributeSpecifier;
	
    /**
     * Create an instance with the specified name within the specified owning module. The instance is always
     * created active.
     * 
     * @param name is the unique name for the consumable item
     * @param initiallyActive is ignored; metric groupings are always created active
     * @param moduleID is the ID of the module within which this item is being defined.
     * @throws BadlyFormedNameException if the name has illegal syntax.
     */
    public ESEMetricGroupingDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID, boolean useMMAgentExprs, OldMetricSpecifier fullAttributeSpec) throws BadlyFormedNameException, ESEDescriptorException
    {
        // initiallyActive is not used; true is passed so the grouping is always active.
        super(name, true /* forceActive*/ , moduleID, MetricGroupingItemType.kMetricGroupingItemType);
        
        validateAndInitialize(useMMAgentExprs, fullAttributeSpec);
    }

    /**
     * Create an instance with the specified name within the specified owning module. The instance is always
     * created active.
     * 
     * @param name is the unique name for the consumable item
     * @param initiallyActive is ignored; metric groupings are always created active
     * @param moduleID is the ID of the module within which this item is being defined.
     * @throws BadlyFormedNameException if the name has illegal syntax.
     */
    public ESEMetricGroupingDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID, boolean useMMAgentExprs, OldMetricSpecifier fullAttributeSpec) throws BadlyFormedNameException, ESEDescriptorException
    {
        super(name, true /* forceActive*/, moduleID, MetricGroupingItemType.kMetricGroupingItemType);
        
        validateAndInitialize(useMMAgentExprs, fullAttributeSpec);
    }
    
    /**
     * Create an instance based on the data from the specified bootstrap descriptor.
     */
    public ESEMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, OldMetricSpecifier metricSpecToUse) throws ESEDescriptorException {
    	// Management-module agent expressions are always off on this path.
    	this(bootstrapDescriptor, false /* don't use MM Agent Expressions*/, metricSpecToUse);
    }

    /**
     * Create an instance based on the data from the specified bootstrap descriptor, using the given
     * agent expression flag and metric spec.
     * 
     * @throws ESEDescriptorException if metricSpecToUse is null.
     */
    public ESEMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, boolean useAgentExprsFromMM, OldMetricSpecifier metricSpecToUse) throws ESEDescriptorException {
        // forceActive runs inside the superclass argument, so an inactive bootstrap descriptor is
        // replaced by an active copy before the base is built.
        super(forceActive(bootstrapDescriptor));
        validateAndInitialize(useAgentExprsFromMM, metricSpecToUse);
    }
 
    /* Creates a grouping that does not use the management module agent expressions and whose attribute spec matches no metrics. */
    public ESEMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException {
        // Match-any domain and agent with a match-none metric part, so the grouping selects no
        // metrics. The specifier is still non-null and passes validation.
        this(bootstrapDescriptor, false,
                new OldMetricSpecifier(DomainSpecifier.getMatchAnyDomainSpecifier(),
                   AgentNameSpecifierIgnoringDomain.getMatchAnyAgentNameSpecifier(),
                   AgentMetricSpecifier.getMatchNoneAgentMetricSpecifier()));
    }
    
    /**
     * Create an instance based on the data from the specified bootstrap descriptor.
     */
    public ESEMetricGroupingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESEMetricGroupingDescriptor toClone) throws ESEDescriptorException {
        // The flag and specifier come from toClone, while the name and module come from the
        // bootstrap descriptor.
        this(bootstrapDescriptor, toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
    }

    /**
     * Create an instance based on a previous instance.
     */
    
    public ESEMetricGroupingDescriptor(ESEMetricGroupingDescriptor toClone, OldMetricSpecifier metricSpecToUse) throws ESEDescriptorException {
        // toClone's flag is not carried over; false is used instead.
        this(toClone, false /* don't use MM Agent Expressions*/, metricSpecToUse);
    }

    /**
     * Create an instance based on a previous instance.
     * 
     * @param useMMAgentExprs whether agent expressions are read from the management module
     * @param fullAttributeSpec the attribute spec
     * @throws ESEDescriptorException if fullAttributeSpec is null.
     */
    public ESEMetricGroupingDescriptor(ESEMetricGroupingDescriptor toClone, boolean useMMAgentExprs, OldMetricSpecifier fullAttributeSpec) throws ESEDescriptorException
    {
    	// forceActive may build an active copy of toClone first. The superclass copy is then taken
    	// from that copy.
    	super(forceActive(toClone));

        validateAndInitialize(useMMAgentExprs, fullAttributeSpec);
    }

    /**
     * Create an instance based on a previous instance.
     */
    public ESEMetricGroupingDescriptor(ESEMetricGroupingDescriptor toClone)
    {
    	// Uses initialize, not validateAndInitialize, so a null specifier in toClone is copied
    	// without an exception.
    	super(forceActive(toClone));

        initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
    }

    /**
     * Create an instance based on a previous instance.
     */
    public ESEMetricGroupingDescriptor(LocalizedStringMap newName, ESEMetricGroupingDescriptor toClone) throws BadlyFormedNameException
    {
    	super(newName, forceActive(toClone));

        initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
    }
    
    /**
     * Create an instance based on a previous instance.
     */
    public ESEMetricGroupingDescriptor(String newName, ESEMetricGroupingDescriptor toClone) throws BadlyFormedNameException
    {
    	super(newName, forceActive(toClone));

        initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
    }
    
    /**
     * Create an instance based on a previous instance.
     */
    public ESEMetricGroupingDescriptor(ESEModuleID newOwningModuleID, ESEMetricGroupingDescriptor toClone)
    {
    	super(newOwningModuleID, forceActive(toClone));

        initialize(toClone.isUseAgentExpressionFromManagementModule(), toClone.getMetricSpecifier());
    }

    /**
     * For externalize only
     */
    public ESEMetricGroupingDescriptor()
    {
        super();
    }
    
    /**
     * Returns the argument unchanged when it is already active. Otherwise it returns a new active
     * bootstrap descriptor with the same names and module, typed as a metric grouping.
     */
    private static ESEBootstrapDescriptor forceActive(ESEBootstrapDescriptor bootstrapDescriptor) 
    {
    	try
    	{
    		if (bootstrapDescriptor.isIndividuallyActive())
    		{
    			return bootstrapDescriptor;
    		}
			return new ESEBootstrapDescriptor(bootstrapDescriptor.getNames(), true, bootstrapDescriptor.getModuleID(), MetricGroupingItemType.kMetricGroupingItemType);
    	}
    	catch (ESEDescriptorException e)
    	{
    		Assertion.wilyAssert(false); // these constructor args are from another valid descriptor, shouldn't get exception
    		// Reached only if the assertion does not stop execution. The caller then receives the
    		// original, inactive descriptor.
    		return bootstrapDescriptor;
    	}
		catch (BadlyFormedNameException e) 
		{
			Assertion.wilyAssert(false); // these constructor args are from another valid descriptor, shouldn't get exception
			return bootstrapDescriptor;
		}
    }

    /**
     * The active copy is built with the public name-based constructor, which re-validates the
     * specifier. A copy constructor cannot be used here, since it calls forceActive on the same
     * inactive descriptor again and would recurse without end.
     */
    private static ESEMetricGroupingDescriptor forceActive(ESEMetricGroupingDescriptor metricGroupingDescriptor) 
    {
    	try
    	{
    		if (metricGroupingDescriptor.isIndividuallyActive())
    		{
    			return metricGroupingDescriptor;
    		}
    		return new ESEMetricGroupingDescriptor(metricGroupingDescriptor.getNames(), true, metricGroupingDescriptor.getModuleID(), metricGroupingDescriptor.isUseAgentExpressionFromManagementModule(), metricGroupingDescriptor.getMetricSpecifier());
    	}
    	catch (ESEDescriptorException e)
    	{
    		Assertion.wilyAssert(false); // these constructor args are from another valid descriptor, shouldn't get exception
    		return metricGroupingDescriptor;
    	}
		catch (BadlyFormedNameException e) 
		{
			Assertion.wilyAssert(false); // these constructor args are from another valid descriptor, shouldn't get exception
			return metricGroupingDescriptor;
		}
    }
    

    public String getTypeNameSingularLocalizationKey()
    {
        return "MetricGrouping_Noun";
    }
    
    public String getTypeNamePluralLocalizationKey()
    {
        return "MetricGrouping_Plural_Noun";
    }
    
    /**
     * Get the metric spec.
     */
    public OldMetricSpecifier getMetricSpecifier() {
    	return fFullAttributeSpecifier;
    }

    /**
     * Indicates whether agent expressions should be read from the management module
     */
    public boolean isUseAgentExpressionFromManagementModule() {
        return fUseAgentExpressionFromManagementModule;
    }

    /**
     * Sets whether agent expressions should be read from the management modules.
     *
     * @param useAgentExpression The new flag setting.
     */
    public void setUseAgentExpressionFromManagementModule(boolean useAgentExpression)
    {
        // The only state that can change after construction.
        fUseAgentExpressionFromManagementModule = useAgentExpression;
    }

    public AESEDescriptor generateSafeClone()
    {
        return new ESEMetricGroupingDescriptor(this);
    }

    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
    {
    	return new ESEMetricGroupingDescriptor(newName, this);
    }

    public AESEDescriptor generateSafeClone(String newName)
			throws BadlyFormedNameException
	{
        return new ESEMetricGroupingDescriptor(newName, this);
    }

	public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID)
	{
		return new ESEMetricGroupingDescriptor(newOwningModuleID, this);
	}
    
    public String toString() {
        // Requires a non-null specifier. An instance from the no-arg constructor has none until
        // readExternal runs.
        return "ESEMetricGrouping: " + getName() + " specCount: " + getMetricSpecifier().getEntryCount() + " spec: " + getMetricSpecifier().toString();
    }

    private void validateAndInitialize(boolean useMMAgentExprs,
                                       OldMetricSpecifier fullAttributeSpec) throws ESEDescriptorException {
        // Null is rejected; a specifier that matches nothing must still be a real object.
        validateOrThrow(fullAttributeSpec != null, "attribute spec must not be null (make a real spec with an empty string)");
        initialize(useMMAgentExprs, fullAttributeSpec);
    }

    /**
     * No checks. Used by copy constructors whose values come from an existing descriptor.
     */
    private void initialize(boolean useMMAgentExprs,
                            OldMetricSpecifier fullAttributeSpec)
    {
        fUseAgentExpressionFromManagementModule = useMMAgentExprs;
        fFullAttributeSpecifier = fullAttributeSpec;
    }
    
    /**
     * The order is superclass state, then flag, then specifier; readExternal must match it.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        
        out.writeBoolean(fUseAgentExpressionFromManagementModule);
        out.writeObject(fFullAttributeSpecifier);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        
        fUseAgentExpressionFromManagementModule = in.readBoolean();
        // The cast expects an OldMetricSpecifier at this stream position; any other object raises
        // ClassCastException.
        fFullAttributeSpecifier = (OldMetricSpecifier) in.readObject();
    }

    public ItemType getType()
    {
        return MetricGroupingItemType.kMetricGroupingItemType;
    }
}
