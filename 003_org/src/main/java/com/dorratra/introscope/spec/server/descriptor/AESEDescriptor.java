/*
 * Base for descriptors that carry localized names, localized descriptions, a description content
 * type and an active flag. Every constructor that takes a name goes through validateAndInitialize,
 * which rejects a null or empty name in any locale before any field is set; the plain copy
 * constructor skips that check. Names and descriptions are created empty on first read, and the
 * content type reads as TEXT_PLAIN while it is unset. writeExternal and readExternal handle these
 * fields after the superclass's own fields, in one shared order.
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

abstract public class AESEDescriptor extends AESEUniqueExternalizableObject implements IDescriptor
{
	private static final long serialVersionUID = -4060638007910389090L;
	public static final boolean kIsNotActive = false;
	public static final boolean kIsActive = true;
	public static final int kCreationFlagsDefault = 0;
	public static final int kCreationFlagsGenerateUniqueModifiedName = 1;
	
	protected AESEDescriptor(LocalizedStringMap name, boolean initiallyActive, ItemType itemType)
																throws BadlyFormedNameException, ESEDescriptorException
	{
		validateAndInitialize(name, initiallyActive, itemType);
	}

	protected AESEDescriptor(String name, boolean initiallyActive, ItemType itemType)
																throws BadlyFormedNameException, ESEDescriptorException
	{
		// The plain String is wrapped in a LocalizedStringMap so both name forms go through the
		// same validation.
		LocalizedStringMap localizedStringMap = new LocalizedStringMap(name);
		validateAndInitialize(localizedStringMap, initiallyActive, itemType);
	}
	
	protected AESEDescriptor(LocalizedStringMap newName, AESEDescriptor toClone) throws BadlyFormedNameException
	{
		// The new descriptor keeps the source's active flag. The new name is validated against
		// kNoTypesItemType, which serves here only to build the error message key.
		validateAndInitialize(newName, toClone.isIndividuallyActive(), ItemType.kNoTypesItemType);
		// Descriptions are cloned only when present. Otherwise the new descriptor's descriptions
		// stay null and are created empty on the first getDescriptions call.
		if(toClone.fDescriptions != null)
			setDescriptions(toClone.fDescriptions.clone());
		// The raw field is copied, not getDescriptionContentType, so an unset type stays unset in
		// the clone.
		setDescriptionContentType(toClone.fDescriptionContentType);
	}
	
	protected AESEDescriptor(String newName, AESEDescriptor toClone) throws BadlyFormedNameException
	{
		LocalizedStringMap localizedStringMap = new LocalizedStringMap(newName);
		validateAndInitialize(localizedStringMap, toClone.isIndividuallyActive(), ItemType.kNoTypesItemType);
		if(toClone.fDescriptions != null)
			setDescriptions(toClone.fDescriptions.clone());
		setDescriptionContentType(toClone.fDescriptionContentType);
	}
		
	protected AESEDescriptor(AESEDescriptor toClone)
	{
		// Takes the map that the source's getNames returns, without cloning or validating it. That
		// call also gives the source an empty map if it had none.
		initialize(toClone.getNames(), toClone.isIndividuallyActive());
		if(toClone.fDescriptions != null)
			setDescriptions(toClone.fDescriptions.clone());
		setDescriptionContentType(toClone.fDescriptionContentType);
	}
	
	/** Constructor used for deserialization **/
	protected AESEDescriptor()
	{
	}
	
	abstract public String getTypeNameSingularLocalizationKey();
	abstract public String getTypeNamePluralLocalizationKey();
	
	public abstract ItemType getType();
	
	public LocalizedStringMap getNames()
	{
		if(fNames == null)
			fNames = new LocalizedStringMap();
		return fNames;
	}
	
	/** Descriptors are not translatable by default. */
	public boolean isTranslatable()
	{
		return false;
	}
	
	/**Returns the name for the default locale entry of getNames().
	 */
	public String getName()
	{
		// Uses the JVM default locale at call time, so the result can differ from host to host.
		return getName(Locale.getDefault());
	}
	
	/**Returns getNames().getString(locale).
	 */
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
		if(fDescriptions == null)
			fDescriptions = new LocalizedStringMap();
		return fDescriptions;
	}
	
	/** @see #getDescriptions() for details! */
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
		fDescriptions = new LocalizedStringMap(description);
	}
	
	public DescriptionContentType getDescriptionContentType()
	{
		// An unset type reads as TEXT_PLAIN. writeExternal writes through this getter, so after a
		// round trip the type is non-null.
		if(fDescriptionContentType == null)
			return DescriptionContentType.TEXT_PLAIN;
		return fDescriptionContentType;
	}
	
	public void setDescriptionContentType(DescriptionContentType descriptionContentType)
	{
		fDescriptionContentType = descriptionContentType;
	}

	public boolean isIndividuallyActive()	{return fActive;}
	public void setIndividuallyActive(boolean active) {fActive = active;}
	
	abstract public AESEDescriptor generateSafeClone();
	abstract public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException;
	
	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
	{
		// This base version returns null rather than a clone.
		return null;
	}
		
		
	/**
	 * Throws a BadlyFormedNameException if any of the names in the localized string does not exist or is empty.
	 * @param names
	 * @param elementType
	 * @throws BadlyFormedNameException if a name is empty or null.
	 */
	private void validateName(LocalizedStringMap names, ItemType elementType) throws BadlyFormedNameException
	{
		// An empty map has no keys and passes. The first null or empty name found ends the loop
		// with an exception.
		for (Iterator iter = names.getLocaleKeys().iterator(); iter.hasNext();)
		{
			String locale = (String) iter.next();
			String name = names.getString(locale);
			if (name == null || name.length() == 0)
			{
				// elementType is used only here, to name the kind of element in the localized
				// error message.
				ILocalizableMessage locMessage = new FormattedLocalizableMessage(
					"Construct_Creation_Has_No_Name_Error", 
					elementType.getNameSingularLocalizationKey(), true);
				throw new BadlyFormedNameException("ESEDescriptor may not have a null or empty name", locMessage);
			}
		}
	}
	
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
	 * Helper for subclasses: throws an ESEDescriptorException carrying s whenever the condition b
	 * is false.
	 */
	protected void validateOrThrow(boolean b, String s) throws ESEDescriptorException
	{
		if(!b)
			throw new ESEDescriptorException(s);
	}
	
	public String toString()
	{
		return getClass().getName() + ":" +
			"name = " + getName() + ", " +
			"uid = " + getUIDString() + ", " +
			"active = " + fActive;

	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The superclass's fields come first. readExternal must then read names, active flag,
		// descriptions and content type in this same order.
		super.writeExternal(out);
		out.writeObject(fNames);
		out.writeBoolean(fActive);
		out.writeObject(fDescriptions);
		out.writeObject(getDescriptionContentType());
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		fNames = (LocalizedStringMap) in.readObject();
		fActive = in.readBoolean();
		fDescriptions = (LocalizedStringMap) in.readObject();
		fDescriptionContentType = (DescriptionContentType) in.readObject();
	}
	
	private LocalizedStringMap fNames;
	/** Whether this descriptor is individually active. */
	private boolean fActive;
	
	private LocalizedStringMap fDescriptions;
	
	private DescriptionContentType fDescriptionContentType;

	/**True if this descriptor's associated element was created in the custom
	 * language.
	 */
	private boolean fCLWElement = false;
	
	
	/**
	 * fCLWElement is neither written nor read by the externalization methods, so it is lost in a
	 * round trip through them.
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
