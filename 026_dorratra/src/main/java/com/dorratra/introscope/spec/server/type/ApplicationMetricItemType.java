package com.dorratra.introscope.spec.server.type;

/**
 * No cookie is given, so this type gets the bogus cookie and equality rests on the class alone.
 * Any instance from the public constructor equals the singleton.
 */
public class ApplicationMetricItemType extends ItemType
{

    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kApplicationMetricItemType = new ApplicationMetricItemType(
            "ApplicationMetric", "Application_Metric_Noun", "Application_Metric_Plural_Noun" ); //$NON-NLS-1$

    /**
     * No-arg constructor for externalizable reading.
     */
    public ApplicationMetricItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    public ApplicationMetricItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
