/*
 * Describes a domain item: each constructor fixes the item type to DomainItemType.kDomainItemType,
 * and the constructors that build a new instance pass true for the active flag. The class adds no
 * state of its own, so copying and externalization go entirely through AESEDescriptor. The
 * type-name methods only return localization keys for singular and plural nouns.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESEDomainDescriptor extends AESEDescriptor
{
	private static final long serialVersionUID = -8926625870488638906L;
	
    public ESEDomainDescriptor(LocalizedStringMap name) throws BadlyFormedNameException, ESEDescriptorException
    {
    	super(name, true, DomainItemType.kDomainItemType);
    }
    
    public ESEDomainDescriptor(String name) throws BadlyFormedNameException, ESEDescriptorException
    {
    	super(name, true, DomainItemType.kDomainItemType);
    }
    
    public ESEDomainDescriptor(LocalizedStringMap name, LocalizedStringMap description) throws BadlyFormedNameException, ESEDescriptorException
    {
    	super(name, true, DomainItemType.kDomainItemType);
    	// setDescriptions runs after the superclass has checked the name, so a badly formed name
    	// throws before any description is stored.
    	setDescriptions(description);
    }

	public ESEDomainDescriptor(String name, LocalizedStringMap description) throws BadlyFormedNameException, ESEDescriptorException
    {
    	super(name, true, DomainItemType.kDomainItemType);
    	setDescriptions(description);
    }

    public ESEDomainDescriptor(ESEDomainDescriptor toClone)
    {
    	super(toClone);
    }

    public ESEDomainDescriptor(LocalizedStringMap newName, ESEDomainDescriptor toClone) throws BadlyFormedNameException
	{
    	super(newName, toClone);
    }
    
    public ESEDomainDescriptor(String newName, ESEDomainDescriptor toClone) throws BadlyFormedNameException
	{
    	super(newName, toClone);
    }
    
    /**
     * Public no-argument constructor that Externalizable needs to create an empty instance before
     * readExternal fills it.
     */
    public ESEDomainDescriptor()
    {
    	super();
    }

	@Override
	public String getTypeNameSingularLocalizationKey()
	{
		return "Domain_Noun";
	}
	
	@Override
	public String getTypeNamePluralLocalizationKey()
	{
		return "Domains_Plural_Noun";
	}

	/**
	 * Copies through the copy constructor, which declares no checked exception, unlike the
	 * renaming variants below that can throw BadlyFormedNameException.
	 */
	@Override
	public AESEDescriptor generateSafeClone()
	{
		return new ESEDomainDescriptor(this);
	}
	
	@Override
    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
	{
		return new ESEDomainDescriptor(newName, this);
	}
	
	@Override
	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
	{
		return new ESEDomainDescriptor(newName, this);
	}

	  /**
	   * Domain adds no fields, so the serialized form is exactly the superclass's. Any field added
	   * here must be written after super.writeExternal and read back in the same order in
	   * readExternal.
	   */
	  public void writeExternal(ObjectOutput out)
	    throws IOException
	  {
	    super.writeExternal(out);
	  }

	  public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException
	  {
	    super.readExternal(in);
	  }

	  public ItemType getType()
	  {
	    return DomainItemType.kDomainItemType;
	  }
}
