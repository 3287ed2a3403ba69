/*
 * Base for data models that broadcast JournaledSubscriptionSetDataModelEvents to their listeners
 * through a shared EventPump. Listener registration is not applied directly: add and remove
 * requests are posted to the pump against a ListenerTracker that this class owns. Each protected
 * post helper builds one event from a static factory on JournaledSubscriptionSetDataModelEvent and
 * posts it as a broadcast slave event. It returns the EventMarker the pump assigns, which
 * subclasses can use to tie later work to that point in the event stream. Subclasses decide when
 * to post; this class keeps no subscription state of its own.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.ListenerTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public abstract class AJournaledSubscriptionSetDataModel implements IJournaledSubscriptionSetDataModel {
  /**
   * Feedback channel handed in by the subclass and passed on to the ListenerTracker.
   */
  private final IModuleFeedbackChannel fFeedback;
  /**
   * The pump through which every registration and event of this model travels.
   */
  private final EventPump fEventPump;
  /**
   * Tracks the listeners of this model, accepting only
   * IJournaledSubscriptionSetDataModelEventListener instances.
   */
  private final ListenerTracker fListenerTracker;

  protected AJournaledSubscriptionSetDataModel(IModuleFeedbackChannel feedback, EventPump eventPump) {
    fFeedback = feedback;
    fEventPump = eventPump;
    // getModuleFeedback() reads fFeedback, so the tracker must be built after that field is
    // assigned or it would receive null.
    fListenerTracker = new ListenerTracker(getModuleFeedback(),
                                           "AJournaledSubscriptionSetDataModel ListenerTracker",
                                           IJournaledSubscriptionSetDataModelEventListener.class);
  }

  // Interface: IJournaledSubscriptionSetDataModel

  final public void IJournaledSubscriptionSetDataModel_addEventListener(IJournaledSubscriptionSetDataModelEventListener listener) {
    // The add request carries an entire-set-changed event alongside the listener, so the pump
    // receives a whole-set notice together with the registration.
    getEventPump().postAddBroadcastListener(getListenerTracker(),
                                            listener,
                                            JournaledSubscriptionSetDataModelEvent.getEntireSetChangedEvent());
  }

  final public void IJournaledSubscriptionSetDataModel_removeEventListener(IJournaledSubscriptionSetDataModelEventListener listener) {
    // Removal is posted too, so it is ordered with the events already queued on the same pump.
    getEventPump().postRemoveBroadcastListener(getListenerTracker(),
                                               listener);
  }

  //--------------------------------------------------------------------------
  // Accessors

  protected final IModuleFeedbackChannel getModuleFeedback() {return fFeedback;}

  /**
   * Protected so subclasses can post their own work on the same pump.
   */
  protected final EventPump getEventPump() {return fEventPump;}

  /**
   * Private so subclasses can reach the tracker only through the post helpers.
   */
  private ListenerTracker getListenerTracker() {return fListenerTracker;}

  //--------------------------------------------------------------------------
  // Event Helpers

  protected final EventMarker postEntireSetChanged() {
    // Tells listeners to discard any index-based view of the set.
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getEntireSetChangedEvent();
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postSubscriptionChanged(int index) {
    // Each index-based helper passes the caller's index straight into the event; no range check
    // happens here.
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getSubscriptionChangedEvent(index);
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postSubscriptionInserted(int index) {
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getSubscriptionInsertedEvent(index);
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postSubscriptionRemoved(int index) {
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getSubscriptionRemovedEvent(index);
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  /**
   * Both the old and the new position travel in one event, so listeners see a move as a single
   * step rather than a remove followed by an insert.
   */
  protected final EventMarker postSubscriptionMoved(int oldIndex, int newIndex) {
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getSubscriptionMovedEvent(oldIndex, newIndex);
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postDataChanged(int index) {
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getDataChangedEvent(index);
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  /**
   * The quantum value is passed through unchanged.
   */
  protected final EventMarker postQuantumChanged(long quantum) {
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getQuantumChangedEvent(quantum);
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postStartBatch() {
    // Brackets a run of events; a subclass is expected to follow it with postFinishBatch.
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getStartBatchEvent();
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postFinishBatch() {
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getFinishBatchEvent();
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }

  protected final EventMarker postDataModelBehind() {
    // Posts a data-model-behind notice with no index.
    final JournaledSubscriptionSetDataModelEvent event = JournaledSubscriptionSetDataModelEvent.getDataModelBehindEvent();
    return getEventPump().postBroadcastSlaveEvent(getListenerTracker(), event);
  }
}
