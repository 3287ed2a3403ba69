/*
 * Provides the calculator item type as one containable shared instance with cookie 0x00000008;
 * toString returns its category, Calculator.
 */
package com.dorratra.introscope.spec.server.type;

public class CalculatorItemType extends ContainableItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kCalculatorItemType = new CalculatorItemType(
            0x00000008, "Calculator", "Calculator_Noun", "Calculator_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public CalculatorItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private CalculatorItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Private, so other classes get instances from the no-arg constructor, which leaves cookie
        // 0 and null strings until readExternal fills them.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
