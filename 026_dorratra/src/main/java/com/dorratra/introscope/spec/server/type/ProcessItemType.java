package com.dorratra.introscope.spec.server.type;

/**
 * Process type, cookie 0x00002000. A deserialized copy equals the singleton by cookie and class,
 * but == against the singleton is false.
 */
public class ProcessItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kProcessItemType = new ProcessItemType(
            0x00002000, "Process", "Process_Noun", "Process_Plural_Noun" ); //$NON-NLS-1$ //$NON-NLS-2$

    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public ProcessItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private ProcessItemType(int typeCookie, String category, String singularLocalizationKey,
        String pluralLocalizationKey)
    {
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
