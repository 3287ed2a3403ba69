package com.dorratra.introscope.spec.server.type;

/**
 * Represents an SNMP Collection. This is a containable item type.
 */
public class SnmpCollectionItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kSnmpCollectionItemType = new SnmpCollectionItemType(
            0x00080000, "SnmpCollection", "SnmpCollection_Noun", "SnmpCollection_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public SnmpCollectionItemType()
    {
    }

    /**
     * Fully initializing constructor.
     */
    private SnmpCollectionItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Cookie 0x00080000 passes through ContainableItemType unchanged. This class adds no
        // fields, so its serialized form is exactly ItemType's.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
