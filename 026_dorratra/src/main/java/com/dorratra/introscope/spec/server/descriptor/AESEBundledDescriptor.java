/*
 * Adds an owning module ID to the base descriptor. Constructors that build from a name first let
 * the base class validate the name, then reject a null module with a localized message. Copy
 * constructors take the module from the source, or in one case from the caller. The module ID is
 * streamed after the base class data.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AESEBundledDescriptor extends AESEDescriptor implements IBundledDescriptor
{
	private static final long serialVersionUID = -8795996349141475656L;
	private ESEModuleID fModuleID;

	/**
	 * Name validation in the superclass runs first, so a bad name throws BadlyFormedNameException
	 * before the module is checked.
	 */
	protected AESEBundledDescriptor(LocalizedStringMap names,
	                                boolean initiallyActive,
							  		ESEModuleID moduleID,
							 		ItemType itemType)
					  throws BadlyFormedNameException,
					  		 ESEDescriptorException
	{
		super(names, initiallyActive, itemType);
		validateAndInitialize(moduleID, itemType);
	}
	
	protected AESEBundledDescriptor(String name,
			  						boolean initiallyActive,
							  		ESEModuleID moduleID,
									ItemType itemType)
					  throws BadlyFormedNameException,
					  		 ESEDescriptorException
	{
		super(name, initiallyActive, itemType);
		validateAndInitialize(moduleID, itemType);
	}
	
	protected AESEBundledDescriptor(LocalizedStringMap newNames, AESEBundledDescriptor toClone) 
									throws BadlyFormedNameException
	{
		super(newNames, toClone);
		initialize(toClone.getModuleID());
	}
	
	protected AESEBundledDescriptor(String newName, AESEBundledDescriptor toClone) 
									throws BadlyFormedNameException
	{
		super(newName, toClone);
		initialize(toClone.getModuleID());
	}
	
	/**
	 * Stores newOwningModuleID directly, without going through validateModuleID, and gets the
	 * names and active flag from toClone through the base copy constructor.
	 */
	protected AESEBundledDescriptor(ESEModuleID newOwningModuleID, AESEBundledDescriptor toClone)
	{
		super(toClone);
		initialize(newOwningModuleID);
	}
	
	protected AESEBundledDescriptor(AESEBundledDescriptor toClone)
	{
		super(toClone);
		initialize(toClone.getModuleID());
	}

	protected AESEBundledDescriptor()
	{
	}

	public ESEModuleID getModuleID()
	{
		return fModuleID;
	}

	/**
	 * The message names the kind of item: when itemType is kNoTypesItemType it falls back to this
	 * descriptor's own singular type key, and otherwise it uses the item type's key. A non-null
	 * module passes with no further checks.
	 */
	private void validateModuleID(ESEModuleID moduleID, ItemType itemType)
							      throws ESEDescriptorException
	{
		if (moduleID == null)
		{
			ILocalizableMessage message = null;
			
			if (ItemType.kNoTypesItemType.equals(itemType)) {
				message = new FormattedLocalizableMessage("Construct_Must_Have_Owning_Module_Error",
					  getTypeNameSingularLocalizationKey(),  
					  true);
			} else {
				message = new FormattedLocalizableMessage("Construct_Must_Have_Owning_Module_Error",
														  itemType.getNameSingularLocalizationKey(),  
														  true);				
			}
			throw new ESEDescriptorException("construct must refer to an owning module", message);
		}
	}
	
	private void validateAndInitialize(ESEModuleID moduleID, ItemType itemType)
							  throws ESEDescriptorException
	{
		validateModuleID(moduleID, itemType);
		initialize(moduleID);
	}
	
	private void initialize(ESEModuleID moduleID)
	{
		fModuleID = moduleID;		
	}

	/**
	 * The module ID comes after the base descriptor fields, and readExternal reads it back at the
	 * same position.
	 */
	public void writeExternal(ObjectOutput out)
					 throws IOException
	{
		super.writeExternal(out);
		out.writeObject(fModuleID);
	}

	public void readExternal(ObjectInput in)
					 throws IOException,
						    ClassNotFoundException
	{
		super.readExternal(in);
		fModuleID = (ESEModuleID)in.readObject();
	}
}
