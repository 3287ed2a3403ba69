package com.dorratra.introscope.spec.server.type;

/**
 * Generic alert type, cookie 0x00008000. Subclasses set this same bit in their own cookies, for
 * example 0x10008000 & 0x00008000 != 0. Equality still tells them apart by class.
 */
public class AlertItemType extends ContainableItemType
{
    /**
     * Singleton instance of the base or 'primary' alert item type.  For some special alerts this
     * is not actually the type that the specific alert has, but is rather the general type that
     * all alerts have.  For example, Summary Alerts and Simple Alerts describe themselves with a more
     * specific type, but are also of the generic Alert type.
     */
    public static final AlertItemType kAlertItemType = new AlertItemType(
            0x00008000, "Alert", "Alert_Noun", "Alert_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public AlertItemType()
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
    protected AlertItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }

    /**
     * Fully-initializing constructor allowing a sub-class to initialize with a fixed category,
     * name-singular-localizationKey and name-plural-localizationKey.
     */
    protected AlertItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Leaves the cookie at the bogus default, so a subclass using this form relies on its
        // class for equality.
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }

    /**
     * {@inheritDoc}
     * 
     * Specialization for alerts that returns the singleton object that contains the generic information about
     * this type of alert.  For some special alerts this is not actually the type that the specific alert has,
     * but is rather the general type that all alerts have.  For example, Summary Alerts and Simple Alerts
     * describe themselves with a more specific type, but are also of the generic Alert type, which is what
     * this method returns for them.
     */
    @Override
    public ItemType getPrimaryItemType()
    {
        // Always returns the static singleton, even for deserialized copies and for subclasses.
        // Callers can therefore compare the result with ==.
        return kAlertItemType;
    }
}
