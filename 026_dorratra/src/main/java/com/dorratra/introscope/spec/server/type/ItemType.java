package com.dorratra.introscope.spec.server.type;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Identifies the item type of an AdministrationItem object. Equality is decided by the type cookie alone.
 * 
 * A METRIC_GROUPING item would have the following data:
 * 
 * <pre>
 * fTypeCookie        => 0x02 (bitmask)
 * fCategory          => "MetricGrouping"
 * fSingularLocalizationKey  => "MetricGrouping_Noun"
 * fPluralLocalizationKey    => "MetricGrouping_Plural_Noun"
 * </pre>
 * 
 * these localization keys would be used to get the proper name from a localization properties file
 */
public class ItemType implements Externalizable
{
    /** 
     * Item type with a zero type cookie, standing for no type at all.
     */
    public static final ItemType kNoTypesItemType = new ItemType(0x00, "NoType", //$NON-NLS-1$
            "", ""); //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * Type cookie given to types constructed without an explicit one.
     */
    private static final int kBogusTypeCookie = -99;
    
    /**
     * Equality and hashCode rest on this value together with the class. It is 0 for
     * kNoTypesItemType and -99 when no cookie is given. It is also 0 after the no-arg constructor
     * until readExternal runs.
     */
    private int fTypeCookie;

    /**
     * Returned by toString. It is null on an instance made with the no-arg constructor before
     * readExternal.
     */
    private String fCategory;

    private String fPluralLocalizationKey;

    private String fSingularLocalizationKey;

    // Constructors -----------------------------------------------------------
    
    /**
     * No-arg constructor for externalizable reading.
     */
    public ItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     * 
     * @param typeCookie the bitmask to use for this type
     * @param category the category to use for this type
     * @param singularLocalizationKey the localization key to use to localize the name string for one instance
     * @param pluralLocalizationKey the localization key to use to localize the name string for multiple instances
     */
    protected ItemType(int typeCookie, String category, String singularLocalizationKey, String pluralLocalizationKey)
    {
        fTypeCookie = typeCookie;
        fCategory = category;
        fSingularLocalizationKey = singularLocalizationKey;
        fPluralLocalizationKey = pluralLocalizationKey;
    }

    /**
     * Fully-initializing constructor allowing a sub-class to initialize with a fixed category,
     * name-singular-localizationKey and name-plural-localizationKey.
     */
    protected ItemType(String category, String singularLocalizationKey, String pluralLocalizationKey)
    {
        // Every type built this way shares -99. All instances of one such class are equal, and
        // only the class check separates different classes.
        fTypeCookie = kBogusTypeCookie;
        fCategory = category;
        fSingularLocalizationKey = singularLocalizationKey;
        fPluralLocalizationKey = pluralLocalizationKey;
    }
   
    // Instance Methods -------------------------------------------------------
    
    public int getTypeCookie()
    {
        return fTypeCookie;
    }

    public String getCategory()
    {
        return fCategory;
    }
    
    public String getNameSingularLocalizationKey()
    {
        return fSingularLocalizationKey;
    }
    
    public String getNamePluralLocalizationKey()
    {
        return fPluralLocalizationKey;
    }
    
    /**
     * Gets the 'primary' or most generic item type for this item type.
     * <p>
     * Most item types only define one specific type instance, which represents all of the
     * same type of object.
     * <p>
     * Some item types have two type instances, though.  One is specific, with extra information,
     * and other one is the more generic type.
     * Alert items are such an example: there is one general Alert type for defining the general 
     * alert data, but there are also more specific alert types such as Summary Alert and Simple
     * Alert, which define more specific attributes that only those alert types have.
     * <p>
     * This method provides a facility to identify that general or primary type that all
     * items of the same basic type will share.
     * <p>
     * The default behavior, however, returns <code>this</code>, so most item classes don't
     * need to override this, but can just incidentally use the default behavior.
     * 
     * @return the 'primary' or most generic item type.  In most cases, this is <code>this</code>.
     */
    public ItemType getPrimaryItemType()
    {
        // By default a type is its own primary. Alert types override this.
        return this;
    }

    // Implementation of java.lang.Object Methods -----------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the cookie feeds the hash, matching equals. For example, cookie 0x02 gives 31 * 1 +
        // 2 = 33.
        result = prime * result + fTypeCookie;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This is an exact class match, not instanceof. SimpleAlertItemType never equals
        // AlertItemType, even though its cookie contains the alert bit.
        if (getClass() != obj.getClass())
            return false;
        ItemType other = (ItemType) obj;
        // Category and localization keys are ignored, so a deserialized copy equals the singleton
        // while being a different object.
        if (fTypeCookie != other.fTypeCookie)
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
    	return fCategory;
    }
    
    // Implementation of java.io.Externalizable Methods -----------------------

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Must read the fields in the order writeExternal writes them: int cookie, then category,
        // singular key and plural key.
        fTypeCookie = in.readInt();
        fCategory = (String) in.readObject();
        fSingularLocalizationKey = (String) in.readObject();
        fPluralLocalizationKey = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // This field order is the stream format. Changing it breaks reading of streams written
        // with the current order.
        out.writeInt(fTypeCookie);
        out.writeObject(fCategory);
        out.writeObject(fSingularLocalizationKey);
        out.writeObject(fPluralLocalizationKey);
    }

}
