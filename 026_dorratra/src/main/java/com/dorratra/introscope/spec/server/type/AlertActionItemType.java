package com.dorratra.introscope.spec.server.type;

/**
 * Containable alert action type, cookie 0x00000040. Its category is "Action" but its localization
 * keys are the alarm nouns, so toString and the displayed name differ.
 */
public class AlertActionItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kAlertActionItemType = new AlertActionItemType(
            0x00000040, "Action", "Alarm_Noun", "Alarm_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public AlertActionItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private AlertActionItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
