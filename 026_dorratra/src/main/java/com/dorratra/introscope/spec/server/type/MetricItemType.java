package com.dorratra.introscope.spec.server.type;

/**
 * Metric type, cookie 0x00000004. Unlike MetricGroupingItemType it is not containable, since it
 * extends ItemType directly.
 */
public class MetricItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kMetricItemType = new MetricItemType(
            0x00000004, "Metric", "Metric_Noun", "Metric_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public MetricItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private MetricItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
