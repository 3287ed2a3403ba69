package com.dorratra.introscope.spec.server.type;

/**
 * Gets the bogus cookie. A BusinessMetricItemType and an ApplicationMetricItemType have the same
 * hash code but are unequal, because their classes differ.
 */
public class BusinessMetricItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kBusinessMetricItemType = new BusinessMetricItemType(
            "BusinessMetric", "Business_Metric_Noun", "Business_Metric_Plural_Noun" ); //$NON-NLS-1$

    /**
     * No-arg constructor for externalizable reading.
     */
    public BusinessMetricItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    public BusinessMetricItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
