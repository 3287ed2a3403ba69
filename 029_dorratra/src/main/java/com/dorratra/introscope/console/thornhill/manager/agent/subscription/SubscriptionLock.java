package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

/**
 * Marker type for subscription locking.
 */
public final class SubscriptionLock
{
}
