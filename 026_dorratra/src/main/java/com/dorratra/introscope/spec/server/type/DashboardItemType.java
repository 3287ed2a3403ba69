package com.dorratra.introscope.spec.server.type;

/**
 * Containable dashboard type, cookie 0x00000080. The explicit cookies in this package are distinct
 * single bits. The exception is the alert subtypes, which add a high bit to the alert bit.
 */
public class DashboardItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kDashboardItemType = new DashboardItemType(
            0x00000080, "Dashboard", "Dashboard_Noun", "Dashboard_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public DashboardItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private DashboardItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
