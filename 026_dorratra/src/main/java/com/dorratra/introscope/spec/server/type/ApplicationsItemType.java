package com.dorratra.introscope.spec.server.type;

/**
 * Cookie-less type. Any instance from the public three-argument constructor equals the singleton,
 * because the bogus cookie is shared.
 */
public class ApplicationsItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kApplicationsItemType = new ApplicationsItemType(
            "Applications", "Application_Noun", "Application_Plural_Noun" ); //$NON-NLS-1$

    /**
     * No-arg constructor for externalizable reading.
     */
    public ApplicationsItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    public ApplicationsItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
