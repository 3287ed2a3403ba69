/*
 * Keeps a synchronous listener list for a subscription-set data model and lets subclasses notify
 * it directly on the calling thread. Registration and snapshotting are synchronized on this
 * object. Each fire method copies the listeners into an array under that lock and then calls them
 * outside it. A listener may therefore add or remove listeners during a notice without disturbing
 * the loop; such a change takes effect from the next fire call. If a listener throws, the loop
 * stops and the listeners after it are not notified.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for a class that changes the 'contents' of an interactive
 * subscription set. It fires events that indicate how the elements
 * of this set have changed.
 *
 */
public abstract class ASubscriptionSetDataModel  implements     ISubscriptionSetDataModel
{
  /**
   * Listeners in registration order, which is also the order in which they are notified.
   */
  private final List fListeners;

  //----------------------------------------------------------------------------
  // Construction

  public ASubscriptionSetDataModel() {
    super();
    // Starts with room for one listener and grows as needed.
    fListeners = new ArrayList(1);
  }

  //----------------------------------------------------------------------------
  // Interface ISubscriptionSetDataModel:

  final public synchronized void ISubscriptionSetDataModel_addListener(final ISubscriptionSetDataModelListener listener) {
    // ArrayList.add always returns true, so this assertion never fails; registering the same
    // listener twice stores it twice, and it is then notified twice.
    final boolean result = fListeners.add(listener);
    Assertion.wilyAssert(result == true);
  }

  final public synchronized void ISubscriptionSetDataModel_removeListener(final ISubscriptionSetDataModelListener listener) {
    // Removes only the first equal entry; removing a listener that was never added returns false
    // and fails the assertion.
    final boolean result = fListeners.remove(listener);
    Assertion.wilyAssert(result == true);
  }

  //---------------------------------------------------------------------------
  // for subclass to fire various events:

  final protected void fireEntireSetChanged() {
    // Snapshot first so the loop runs without holding the lock.
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_entireSetChanged();
    }
  }

  final protected void fireSubscriptionChanged(final int index) {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_subscriptionChanged(index);
    }
  }

  final protected void fireSubscriptionInserted(final int index) {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    // Delegates to the overload that takes an explicit array.
    fireSubscriptionInserted(index, listeners);
  }

  /**
   * Uses the given array as is, without locking, so a caller can notify a listener set captured
   * earlier, such as one snapshot reused across several notices.
   */
  final protected void fireSubscriptionInserted(final int index, final ISubscriptionSetDataModelListener[] listeners) {
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_subscriptionInserted(index);
    }
  }

  final protected void fireSubscriptionRemoved(final int index) {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    fireSubscriptionRemoved(index, listeners);
  }

  /**
   * Same as the insert overload: no lock, and the given array is used unchanged.
   */
  final protected void fireSubscriptionRemoved(final int index, final ISubscriptionSetDataModelListener[] listeners) {
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_subscriptionRemoved(index);
    }
  }

  final protected void fireSubscriptionMoved(final int oldIndex, final int newIndex) {
    // Both indices go to every listener in one call.
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_subscriptionMoved(oldIndex, newIndex);
    }
  }

  final protected void fireDatasetChanged(final int index) {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_datasetChanged(index);
    }
  }

  final protected void fireQuantumChanged(final long quantum) {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_quantumChanged(quantum);
    }
  }

  final protected void fireStartBatch() {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_startBatch();
    }
  }

  final protected void fireFinishBatch() {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_finishBatch();
    }
  }

  final protected void fireDataModelBehind() {
    final ISubscriptionSetDataModelListener[] listeners = getSnapshotOfListeners();
    for (final ISubscriptionSetDataModelListener listener : listeners) {
      listener.ISubscriptionSetDataModelListener_dataModelBehind();
    }
  }

  //----------------------------------------------------------------------------
  // extracts current listeners

  protected synchronized ISubscriptionSetDataModelListener[] getSnapshotOfListeners() {
    // The array is sized exactly to the list; an empty list yields an empty array, so every fire
    // method then does nothing.
    return (ISubscriptionSetDataModelListener[]) fListeners.toArray(new ISubscriptionSetDataModelListener[fListeners.size()]);
  }
}
