/*
 * Provides the metric grouping item type with cookie 0x00000002, reached through
 * BaseMetricGroupingItemType and ContainableItemType, so it is containable. Its category and keys
 * match the base singleton, which carries cookie -99.
 */
package com.dorratra.introscope.spec.server.type;

public class MetricGroupingItemType extends BaseMetricGroupingItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kMetricGroupingItemType = new MetricGroupingItemType(
            0x00000002, "MetricGrouping", "MetricGrouping_Noun", "MetricGrouping_Plural_Noun" ); //$NON-NLS-1$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public MetricGroupingItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private MetricGroupingItemType(int typeCookie, String category,
        String singularLocalizationKey, String pluralLocalizationKey)
    {
        // Different classes and cookies (2 versus -99) keep this instance unequal to the base
        // singleton despite identical strings.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
