package com.dorratra.introscope.util.subscription;

/**
 * Removal filter that ignores subscription changes, removals and
 * moves; subclasses act on data changes instead.
 *
 */
public abstract
class      ASubscriptionSetDataBasedRemovalFilter
extends    ASubscriptionSetRemovalFilter
{
  // Enforce data dependent implementation:

  final protected void noticeSubscriptionChanged(final int index) {
    // do nothing
  }

  /**
   * These are final no-ops, so subclasses cannot react to index-only changes and must decide on
   * data changes.
   */
  final protected void noticeSubscriptionRemoved(final int index) {
    // do nothing
  }

  final protected void noticeSubscriptionMoved(final int oldIndex, final int newIndex) {
    // do nothing
  }
}
