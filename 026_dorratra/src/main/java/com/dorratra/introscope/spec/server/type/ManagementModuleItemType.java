/*
 * Provides the management module item type as one shared instance with cookie 0x00000100 and
 * category ManagementModule, whose localization keys use the Bundle noun names rather than the
 * category text.
 */
package com.dorratra.introscope.spec.server.type;

public class ManagementModuleItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kManagementModuleItemType = new ManagementModuleItemType(
            0x00000100, "ManagementModule", "Bundle_Noun", "Bundle_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public ManagementModuleItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private ManagementModuleItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Not containable: it extends ItemType directly, so it lacks the IContainableType marker.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
