/*
 * Provides the named, activatable part of every descriptor on top of the unique ID from its
 * superclass: localized names, an active flag, localized descriptions with a content type, and a
 * custom-language flag. Constructors check that no name entry is null or empty before storing the
 * names. Copy constructors clone the source's descriptions map and copy its content type. Names
 * and descriptions are created as empty maps when they are read while unset. writeExternal and
 * readExternal stream the superclass ID, then these fields in a fixed order.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Locale;

public abstract class AESEDescriptor extends AESEUniqueExternalizableObject implements IDescriptor
{
	private static final long serialVersionUID = -4060638007910389090L;
	public static final boolean kIsNotActive = false;
	public static final boolean kIsActive = true;

	public static final int kCreationFlagsDefault = 0;
	public static final int kCreationFlagsGenerateUniqueModifiedName = 1;

	private LocalizedStringMap fNames;
	private boolean fActive;
	private LocalizedStringMap fDescriptions;
	private DescriptionContentType fDescriptionContentType;

	protected AESEDescriptor(LocalizedStringMap name,
							 boolean initiallyActive,
							 ItemType itemType)
					  throws BadlyFormedNameException,
							 ESEDescriptorException
	{
		validateAndInitialize(name, initiallyActive, itemType);
	}

	protected AESEDescriptor(String name,
							 boolean initiallyActive,
							 ItemType itemType)
					  throws BadlyFormedNameException,
							 ESEDescriptorException
	{
		validateAndInitialize(new LocalizedStringMap(name), initiallyActive, itemType);
	}

	/**
	 * Validation uses kNoTypesItemType, so a bad new name is reported with that type's key rather
	 * than the source's item type; the descriptions map is cloned rather than shared.
	 */
	protected AESEDescriptor(LocalizedStringMap newName, AESEDescriptor toClone)
						 throws BadlyFormedNameException
	{
		validateAndInitialize(newName, toClone.isIndividuallyActive(), ItemType.kNoTypesItemType);
		if(toClone.fDescriptions != null){
			this.setDescriptions(toClone.fDescriptions.clone());
		}
		this.setDescriptionContentType(toClone.fDescriptionContentType);
	}

	protected AESEDescriptor(String newName, AESEDescriptor toClone)
						 throws BadlyFormedNameException
	{
		validateAndInitialize(new LocalizedStringMap(newName), toClone.isIndividuallyActive(), ItemType.kNoTypesItemType);
		if(toClone.fDescriptions != null){
			this.setDescriptions(toClone.fDescriptions.clone());
		}
		this.setDescriptionContentType(toClone.fDescriptionContentType);
	}
	
	/**
	 * Unlike the descriptions, the names map is taken from the source by reference and is not
	 * validated again.
	 */
	protected AESEDescriptor(AESEDescriptor toClone)
	{
		initialize(toClone.getNames(), toClone.isIndividuallyActive());
		if(toClone.fDescriptions != null){
			this.setDescriptions(toClone.fDescriptions.clone());
		}
		this.setDescriptionContentType(toClone.fDescriptionContentType);
	}

	protected AESEDescriptor()
	{
	}

	public abstract String getTypeNameSingularLocalizationKey();

	public abstract String getTypeNamePluralLocalizationKey();

	public abstract ItemType getType();
	
	/**
	 * Never returns null: an unset map is replaced by an empty one, which is then kept.
	 */
	public LocalizedStringMap getNames()
	{
		if (fNames == null)
			fNames = new LocalizedStringMap();
		return fNames;
	}

	/**
	 * Default uses default locale string only
	 */
	public boolean isTranslatable() {
		return false;
	}
	
	/**
	 * Resolves the name for the JVM's default locale through the names map.
	 */
	public String getName()
	{
		return getName(Locale.getDefault());
	}
	
	public String getName(Locale locale)
	{
		return getNames().getString(locale);
	}

	public void setNames(LocalizedStringMap name)
	{
		fNames = name;		
	}

	public LocalizedStringMap getDescriptions()
	{
		if (fDescriptions == null) {
			fDescriptions = new LocalizedStringMap();
		}
		return fDescriptions;
	}

	public String getDescription()
	{
		return getDescriptions().getString();
	}

	public void setDescriptions(LocalizedStringMap description)
	{
		fDescriptions = description;	
	}

	public void setDescription(String description)
	{
		this.fDescriptions = new LocalizedStringMap(description);
	}

	/**
	 * A null content type reads as TEXT_PLAIN, and writeExternal streams this result, so a stream
	 * round trip turns null into TEXT_PLAIN.
	 */
	public DescriptionContentType getDescriptionContentType()
	{
		if (fDescriptionContentType == null) {
			return DescriptionContentType.TEXT_PLAIN;
		}
		return fDescriptionContentType;
	}

	public void setDescriptionContentType(DescriptionContentType descriptionContentType)
	{
		this.fDescriptionContentType = descriptionContentType;
	}

	public boolean isIndividuallyActive()
	{
		return fActive;
	}

	public void setIndividuallyActive(boolean active)
	{
		fActive = active;
	}
	
	public abstract AESEDescriptor generateSafeClone();

	public abstract AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException;

	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
	{
		return null;
	}

	/**
	 * Checks every locale entry, and an empty map has no keys, so it passes; a map with one entry
	 * whose text is empty throws BadlyFormedNameException, with the item type's singular key in
	 * the message.
	 */
	private void validateName(LocalizedStringMap names, ItemType itemType) throws BadlyFormedNameException
	{
		for(Iterator<String> i=names.getLocaleKeys().iterator();i.hasNext();){
			String langCode = i.next();
			String name = names.getString(langCode);
			if ((name == null) || (name.length() == 0))	{
				ILocalizableMessage message = new FormattedLocalizableMessage("Construct_Creation_Has_No_Name_Error",
						itemType.getNameSingularLocalizationKey(),
						true);
				throw new BadlyFormedNameException("ESEDescriptor may not have a null or empty name", message);
			}			
		}
	}

	/**
	 * The names are validated before anything is assigned, so a failure leaves fNames and fActive
	 * unchanged.
	 */
	private void validateAndInitialize(LocalizedStringMap name, boolean initiallyActive, ItemType itemType)
						   throws BadlyFormedNameException
	{
		validateName(name, itemType);
		initialize(name, initiallyActive);
	}

	private void initialize(LocalizedStringMap name, boolean initiallyActive)
	{
		fNames = name;
		fActive = initiallyActive;
	}

	/**
	 * Lets subclasses run argument checks that need only a plain message, with no localized one.
	 */
	protected void validateOrThrow(boolean yesOrNo, String message) throws ESEDescriptorException
	{
		if (!yesOrNo)
			throw new ESEDescriptorException(message);
	}

	public String toString()
	{
		return new StringBuilder(this.getClass().getName()).append(":")
												  .append("name = ")
												  .append(getName())
												  .append(", uid = ")
												  .append(getUIDString())
												  .append(", active = ")
												  .append(fActive)
												  .toString();
	}

	/**
	 * The order must mirror readExternal: superclass ID, names, active flag, descriptions, content
	 * type.
	 */
	public void writeExternal(ObjectOutput out)
					 throws IOException
	{
		super.writeExternal(out);

		out.writeObject(fNames);
		out.writeBoolean(fActive);
		out.writeObject(fDescriptions);
		out.writeObject(getDescriptionContentType());
	}

	public void readExternal(ObjectInput in)
					 throws IOException,
							ClassNotFoundException
	{
		super.readExternal(in);

		fNames = (LocalizedStringMap)in.readObject();
		fActive = in.readBoolean();
		fDescriptions = (LocalizedStringMap)in.readObject();
		fDescriptionContentType = (DescriptionContentType)in.readObject();
	}

	/**True if this descriptor's associated element was created in the custom
	 * language.
	 */
	private boolean fCLWElement = false;

	/**
	 * The custom-language flag is not part of writeExternal, so a descriptor read from a stream
	 * has it set to false.
	 */
	public boolean isCLWElement()
	{
		return fCLWElement;
	}

	public void setCLWElement(boolean clwElement)
	{
		fCLWElement = clwElement;
	}
}
