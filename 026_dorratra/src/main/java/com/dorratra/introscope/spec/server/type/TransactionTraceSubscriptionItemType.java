/*
 * Provides the transaction trace subscription item type as one shared instance with cookie
 * 0x00200000, extending ItemType directly so it is not containable. Its category doubles as the
 * singular key.
 */
package com.dorratra.introscope.spec.server.type;

public class TransactionTraceSubscriptionItemType extends ItemType
{
    /**
     * Singleton instance of this item type.
     */
    public static final ItemType kTransactionTraceSubscriptionItemType = new TransactionTraceSubscriptionItemType(
            0x00200000, "TransactionTraceSubscription", "TransactionTraceSubscription", "TransactionTraceSubscriptions" ); //$NON-NLS-1$ //$NON-NLS-2$
    // Constructors --------------------------------------------------------------------------------------------------

    /**
     * No-arg constructor for externalizable reading.
     */
    public TransactionTraceSubscriptionItemType()
    {
    }

    /**
     * Fully-initializing constructor.
     */
    private TransactionTraceSubscriptionItemType(
        int typeCookie, String category,
        String singularLocalizationKey, String pluralLocalizationKey)
    {
        // readExternal reads the cookie, category, singular key and plural key in the same order
        // writeExternal writes them.
        super(typeCookie, category, singularLocalizationKey, pluralLocalizationKey);
    }
}
