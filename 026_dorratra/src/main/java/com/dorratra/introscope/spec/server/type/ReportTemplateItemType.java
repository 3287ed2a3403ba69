/*
 * Provides the report template item type as one containable shared instance with cookie
 * 0x00000010, held in kReportTemplateType; its category is SmartReportTemplate, which toString
 * returns.
 */
package com.dorratra.introscope.spec.server.type;

public class ReportTemplateItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kReportTemplateType = new ReportTemplateItemType(
            0x00000010, "SmartReportTemplate", "Report_Template_Noun", "Report_Template_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public ReportTemplateItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private ReportTemplateItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Cookie alone drives hashCode, so report template instances read from a stream hash alike
        // whenever their cookies match.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
