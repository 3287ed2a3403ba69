/*
 * Provides the transaction trace item type as one shared instance with cookie 0x00100000,
 * extending ItemType directly so it is not containable.
 */
package com.dorratra.introscope.spec.server.type;

public class TransactionTraceItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kTransactionTraceItemType = new TransactionTraceItemType(
            0x00100000, "TransactionTrace", "TransactionTrace", "TransactionTraces" ); //$NON-NLS-1$ //$NON-NLS-2$
    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public TransactionTraceItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private TransactionTraceItemType(
        int typeCookie, String category,
        String singularLocalizationKey, String pluralLocalizationKey)
    {
        // Category and singular key are the same string and the plural key adds an s;
        // writeExternal sends these strings after the cookie.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
