/*
 * Provides the summary alert item type with cookie 0x20008000, which includes the 0x00008000 bit
 * of the generic alert cookie. Through AlertItemType, getPrimaryItemType returns kAlertItemType
 * rather than this instance.
 */
package com.dorratra.introscope.spec.server.type;

public class SummaryAlertItemType extends AlertItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kSummaryAlertItemType = new SummaryAlertItemType(
            0x20008000, "SummaryAlert", "Summary_Alert_Noun", "Summary_Alert_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public SummaryAlertItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private SummaryAlertItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // The alert superclass forwards to ContainableItemType, so summary alerts are containable
        // too.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
