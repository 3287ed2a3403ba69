/*
 * Provides the persistent collection item type as one shared instance with cookie 0x00020000; its
 * singular key repeats the category and the plural key adds an s, instead of the _Noun keys used
 * elsewhere.
 */
package com.dorratra.introscope.spec.server.type;

public class PersistentCollectionItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kPersistentCollectionItemType = new PersistentCollectionItemType(
            0x00020000, "PersistentCollection", "PersistentCollection", "PersistentCollections" ); //$NON-NLS-1$ //$NON-NLS-2$
    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public PersistentCollectionItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private PersistentCollectionItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Not containable, as it extends ItemType directly.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
