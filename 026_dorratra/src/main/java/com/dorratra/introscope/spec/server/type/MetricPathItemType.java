package com.dorratra.introscope.spec.server.type;

/**
 * Metric path type, cookie 0x00000400. The application and business path types are separate
 * cookie-less classes and never equal this one.
 */
public class MetricPathItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kMetricPathItemType = new MetricPathItemType(
            0x00000400, "MetricPath", "Path_Noun", "Path_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public MetricPathItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private MetricPathItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
