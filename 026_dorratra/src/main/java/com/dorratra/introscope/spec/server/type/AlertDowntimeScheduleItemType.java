/*
 * Provides the alert downtime schedule item type as one shared instance with cookie 0x00004000.
 * Extending ContainableItemType marks it, through IContainableType, as a type that can sit inside
 * another item.
 */
package com.dorratra.introscope.spec.server.type;

public class AlertDowntimeScheduleItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kAlertDowntimeScheduleItemType = new AlertDowntimeScheduleItemType(
            0x00004000, "AlertDowntimeSchedule", "Alert_Downtime_Schedule_Noun", "Alert_Downtime_Schedule_Plural_Noun" ); //$NON-NLS-1$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public AlertDowntimeScheduleItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private AlertDowntimeScheduleItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Category and both keys are stored as given; the inherited hashCode uses the cookie
        // alone.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
