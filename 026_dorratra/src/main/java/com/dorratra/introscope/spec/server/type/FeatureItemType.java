package com.dorratra.introscope.spec.server.type;

/**
 * Feature type, cookie 0x00000800. It is not containable and does not implement IContainableType.
 * The private constructor builds only this singleton.
 */
public class FeatureItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kFeatureItemType = new FeatureItemType(
            0x00000800, "Feature", "Feature_Noun", "Features_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public FeatureItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private FeatureItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
