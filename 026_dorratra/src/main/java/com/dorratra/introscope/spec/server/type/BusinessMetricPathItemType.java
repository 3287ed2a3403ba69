package com.dorratra.introscope.spec.server.type;

/**
 * Cookie-less path type. Any instance built with the public constructor equals the singleton,
 * whatever category and keys it was given.
 */
public class BusinessMetricPathItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kBusinessMetricPathItemType = new BusinessMetricPathItemType(
            "BusinessMetricPath", "Business_Path_Noun", "Business_Path_Plural_Noun" ); //$NON-NLS-1$

    /**
     * No-arg constructor for externalizable reading.
     */
    public BusinessMetricPathItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    public BusinessMetricPathItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
