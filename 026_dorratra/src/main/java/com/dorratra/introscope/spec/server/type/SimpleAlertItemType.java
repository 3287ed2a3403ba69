package com.dorratra.introscope.spec.server.type;

/**
 * Cookie 0x10008000 is the alert bit 0x00008000 plus 0x10000000. The category is "Alert", the same
 * as AlertItemType, so toString cannot tell them apart.
 */
public class SimpleAlertItemType extends AlertItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kSimpleAlertItemType = new SimpleAlertItemType(
            0x10008000, "Alert", "Simple_Alert_Noun", "Simple_Alert_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public SimpleAlertItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private SimpleAlertItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
