package com.dorratra.introscope.spec.server.type;

/**
 * Adds only the IContainableType marker. It changes neither equality nor what writeExternal
 * writes, so moving a type under this class leaves its stream fields the same.
 */
public class ContainableItemType extends ItemType implements IContainableType
{
    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * Empty constructor for externalizable reading.
     */
    public ContainableItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    protected ContainableItemType(int typeCookie, String category,
        String singularLocalizationKey, String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }

    /**
     * Fully-initializing constructor allowing a sub-class to initialize with a fixed category,
     * name-singular-localizationKey and name-plural-localizationKey.
     */
    protected ContainableItemType(String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        // Subclasses using this form get the bogus cookie.
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }
}
