package com.dorratra.introscope.spec.server.type;

/**
 * Containable, but not an AlertItemType subclass, so it does not get kAlertItemType as its primary
 * type. Its cookie is the bogus default.
 */
public class EntityAlertItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kEntityAlertItemType = new EntityAlertItemType("EntityAlert", //$NON-NLS-1$
            "Entity_Alert_Noun", "Entity_Alert_Plural_Noun" ); //$NON-NLS-1$
    
    // Constructors -----------------------------------------------------------
    
    /**
     * No-arg constructor for externalizable reading.
     */
    public EntityAlertItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private EntityAlertItemType(String category, String singularLocalizationKey, 
        String pluralLocalizationKey)
    {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }

    /**
     * {@inheritDoc}
     * 
     * Specialization for alerts that returns the singleton object that contains the generic information about
     * this type of alert.
     */
    @Override
    public ItemType getPrimaryItemType()
    {
        // Returns its own singleton rather than kAlertItemType, so entity alerts are not grouped
        // with other alerts by primary type.
        return kEntityAlertItemType;
    }
}
