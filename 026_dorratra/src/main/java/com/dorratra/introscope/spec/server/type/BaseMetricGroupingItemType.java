package com.dorratra.introscope.spec.server.type;

/**
 * The singleton here uses the bogus cookie. MetricGroupingItemType uses 0x00000002 with the same
 * category and keys. The two never compare equal, despite identical toString output.
 */
public class BaseMetricGroupingItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kBaseMetricGroupingItemType = new BaseMetricGroupingItemType(
            "MetricGrouping", "MetricGrouping_Noun", "MetricGrouping_Plural_Noun" ); //$NON-NLS-1$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public BaseMetricGroupingItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    protected BaseMetricGroupingItemType(int typeCookie, String category,
        String singularLocalizationKey, String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }

    /**
     * Fully-initializing constructor allowing a sub-class to initialize with a fixed category,
     * name-singular-localizationKey and name-plural-localizationKey.
     */
    protected BaseMetricGroupingItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Used by the singleton. Unlike the four-argument form, it assigns no bit.
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
