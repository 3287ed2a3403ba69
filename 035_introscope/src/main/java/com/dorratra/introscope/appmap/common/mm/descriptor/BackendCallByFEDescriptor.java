/*
 * Describes one backend call made from a frontend as a map entity of category FRONTEND, whose
 * parent entity is a backend call group. New instances come from fromName, which nests the call's
 * name under the group descriptor's name, or from the deprecated bootstrap constructor. Clones
 * copy the group ID from their source. The group ID is held only in the inherited parent entity
 * ID, and getCBGroupID casts it back. The static mmName overloads derive names from plain frontend
 * and backend names, or from a validated agent metric prefix.
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallGroupByFEID;
import com.dorratra.introscope.appmap.common.mm.type.BackendCallByFEItemtype;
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

public class BackendCallByFEDescriptor extends AEntityDescriptor
{
	private static final long serialVersionUID = 1;
	
	/** 
	 * The name is the group's name with the backend call name appended;
	 * the label is just the backend call name.
	 */
	public static BackendCallByFEDescriptor fromName(String fullPathBackendCallName,
			ESEBackendCallGroupByFEID cbGroupID, BackendCallGroupByFEDescriptor cbGroupDesc )
	throws ESEDescriptorException, BadlyFormedNameException
	{
		// Joining the group's name with the call name places the call under its group's path, so
		// two groups calling the same backend get distinct names.
		String cbName = TriageMapDescriptorUtil.aggregateAsMetricPath(cbGroupDesc.getNames().getString(), fullPathBackendCallName);
		// The label keeps the bare call name for display, while the name carries the full group
		// path.
		String label = fullPathBackendCallName;
		
		LocalizedStringMap namesMap = TriageMapDescriptorUtil.createLocalizedMap(cbName);
		LocalizedStringMap labelsMap = TriageMapDescriptorUtil.createLocalizedMap(label);
		
		return new BackendCallByFEDescriptor(namesMap, labelsMap, cbGroupID);
	}
	
	private BackendCallByFEDescriptor(LocalizedStringMap names, LocalizedStringMap label,
			ESEBackendCallGroupByFEID calledBackendGroupID)
		throws BadlyFormedNameException, ESEDescriptorException
	{
		// The item type and FRONTEND category are fixed here and match what getType returns.
		super(names, label, BackendCallByFEItemtype.kBackendCallByFEItemType, false, EntityCategory.FRONTEND);
		initializeAndValidate(calledBackendGroupID);
	}
	
	/**
	 * @deprecated 
	 * Construct a new BackendCallByFEDescriptor with the bootstrap descriptor and label.
	 * 
	 * @param bootstrapDescriptor supplies the names, activity state and module
	 * @param label - will be shown in the Triage map UI
	 * @param frontendCBGroupID 
	 * @throws BadlyFormedNameException
	 * @throws ESEDescriptorException 
	 */
	@Deprecated
	public BackendCallByFEDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, LocalizedStringMap label,
		ESEBackendCallGroupByFEID frontendCBGroupID) throws BadlyFormedNameException, ESEDescriptorException
	{
		super(bootstrapDescriptor, label, BackendCallByFEItemtype.kBackendCallByFEItemType, false, EntityCategory.FRONTEND);
		initializeAndValidate(frontendCBGroupID);
	}
	
	public BackendCallByFEDescriptor(BackendCallByFEDescriptor toClone)
	{
		super(toClone);
		// The group ID is read back through getCBGroupID, so the clone gets the same parent entity
		// as the source.
		initialize(toClone.getCBGroupID());
	}
	
	/**
	 * Construct an new descriptor, to be part of a new module
	 * 
	 * @param newOwningModuleID
	 * @param toClone
	 */
	public BackendCallByFEDescriptor(ESEModuleID newOwningModuleID, BackendCallByFEDescriptor toClone)
	{
		super(newOwningModuleID, toClone);
		initialize(toClone.getCBGroupID());
	}
	
	/**
	 * Needed only for deserialization.
	 */
	public BackendCallByFEDescriptor()
	{
	}

	private void initializeAndValidate(ESEBackendCallGroupByFEID cbGroupID)
	{
		initialize(cbGroupID);
	}
	
	private void initialize(ESEBackendCallGroupByFEID cbGroupID)
	{
		// The parent entity ID is the only place the group ID is stored, and getCBGroupID casts it
		// to ESEBackendCallGroupByFEID. Setting any other ID type here would make that cast fail.
		setParentEntityID(cbGroupID);
	}
	
	/**
	 * Returns a localization key rather than display text, and the plural form below follows the
	 * same rule.
	 */
	public String getTypeNameSingularLocalizationKey()
	{
		return "Frontend_Health_Noun";
	}
	
	public String getTypeNamePluralLocalizationKey()
	{
		return "Frontend_Health_Plural_Noun";
	}
	
	@Override
	public ItemType getType()
	{
		return BackendCallByFEItemtype.kBackendCallByFEItemType;
	}

	@Override
	public AESEDescriptor generateSafeClone()	
	{
		return new BackendCallByFEDescriptor(this);
	}
	
	/**
	 * @deprecated use {@link #generateSafeClone()} instead.
	 */
	@Override
	@Deprecated
	public AESEDescriptor generateSafeClone( LocalizedStringMap names )	
	throws BadlyFormedNameException
	{
		// The names argument is ignored, so the clone keeps this descriptor's own names.
		return new BackendCallByFEDescriptor(this);
	}
	
	public IBundledDescriptor generateSafeClone(ESEModuleID ownId) 
	{
		// Builds the clone through the module constructor, so it belongs to ownId.
		return new BackendCallByFEDescriptor(ownId, this);
	}

	public ESEBackendCallGroupByFEID getCBGroupID()
	{
		return (ESEBackendCallGroupByFEID) getParentEntityID();
	}
	
	public static String mmName(String frontendName, String backendName)
	{
		try {
			// Uses the group's mmName for the frontend plus the same aggregation as fromName. A
			// BadlyFormedNameException is wrapped in UnexpectedExceptionError, so callers need not
			// declare it.
			return TriageMapDescriptorUtil.aggregateAsMetricPath(BackendCallGroupByFEDescriptor.mmName(frontendName), backendName);
		}
		catch (BadlyFormedNameException e)
		{
			// should not happen
			throw new UnexpectedExceptionError(e);
		}
	}
	
	public static String mmName(AgentMetricPrefix backendCallMetricPrefix)
	throws BadlyFormedNameException
	{
		// The prefix is accepted only when it passes the frontend backend-call summary check. Its
		// path URL then becomes the name; otherwise the prefix is reported in the exception.
		if (AppMapMetricUtil.validateFEBackendCallSummaryMetricPrefix(backendCallMetricPrefix))
		{
			return backendCallMetricPrefix.getPathURL();
		}
		else
		{
			throw new BadlyFormedNameException("Invalid backend call metric prefix: " + backendCallMetricPrefix);
		}
	}
	

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException
    {
        // No fields are added to the stream, so readExternal must likewise read only what the
        // superclass writes.
        super.writeExternal(oo);
     
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        super.readExternal(oi);
        
    }
}
