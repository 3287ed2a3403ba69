package com.dorratra.introscope.spec.server.type;

/**
 * Domain type, cookie 0x00800000. It extends ItemType directly, so instanceof IContainableType is
 * false for it.
 */
public class DomainItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kDomainItemType = new DomainItemType(
            0x00800000, "Domain", "Domain_Noun", "Domains_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$
    
    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public DomainItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private DomainItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
