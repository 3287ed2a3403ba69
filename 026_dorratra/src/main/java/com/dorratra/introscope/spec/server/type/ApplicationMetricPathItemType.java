/*
 * Provides the application metric path item type as one shared instance built without an explicit
 * cookie, so it carries the base class value -99.
 */
package com.dorratra.introscope.spec.server.type;

public class ApplicationMetricPathItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kApplicationMetricPathItemType = new ApplicationMetricPathItemType(
            "ApplicationMetricPath", "Application_Path_Noun", "Application_Path_Plural_Noun" ); //$NON-NLS-1$

    /**
     * No-arg constructor for externalizable reading.
     */
    public ApplicationMetricPathItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    public ApplicationMetricPathItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Types built this way share cookie -99; equals still separates them because it compares
        // classes first.
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
