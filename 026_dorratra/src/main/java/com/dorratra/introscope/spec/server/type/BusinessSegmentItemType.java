/*
 * Provides the business segment item type as a shared instance carrying the default cookie -99.
 */
package com.dorratra.introscope.spec.server.type;

public class BusinessSegmentItemType extends ItemType
{
    public static final ItemType kBusinessSegmentItemType = new BusinessSegmentItemType(
            "Business Segment", "Business_Segment_Noun", "Business_Segment_Plural_Noun" ); //$NON-NLS-1$

    public BusinessSegmentItemType()
    {
    }

    /**
     * Public, so callers may build more instances; any of them equals the singleton because class
     * and cookie match.
     */
    public BusinessSegmentItemType(String category, String singularLocalizationKey,
            String pluralLocalizationKey)
    {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
