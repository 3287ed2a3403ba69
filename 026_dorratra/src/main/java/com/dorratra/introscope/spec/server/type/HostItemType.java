package com.dorratra.introscope.spec.server.type;

/**
 * Host type, cookie 0x00001000, a single bit distinct from every other explicit cookie in this
 * package.
 */
public class HostItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kHostItemType = new HostItemType(0x00001000, "Host", "Host_Noun", "Host_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * No-arg constructor for externalizable reading.
     */
    public HostItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private HostItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
