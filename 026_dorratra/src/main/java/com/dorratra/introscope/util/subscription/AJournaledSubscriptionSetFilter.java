/*
 * A data model that itself follows one upstream data model chosen by filter events.
 * FilterEventListener turns set-data-model and clear-data-model events into calls to setDataModel
 * and clearDataModel. Those calls record, in an EventMarkedQueue with an aging window, which
 * upstream model is in effect at each EventMarker. Only one subclass-built listener is attached at
 * a time, always to the current upstream model. Subclasses supply createDataModelEventListener,
 * may override the two notice hooks, and use getDataModel to find the model that applied at a
 * given marker.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.EventMarkedQueue;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * ISubscriptionSetDataModels need to peg themselves to objects that
 * indicate the state of the world (its fragment of the cosmos).
 * Each time there's a state of the world update, there is a change
 * point in time where all previous events are associated with the
 * states of the world before this time, and new events pertain to
 * the new state of the world.
 *
 */
public abstract class AJournaledSubscriptionSetFilter  extends        AJournaledSubscriptionSetDataModel
                                                       implements     IJournaledSubscriptionSetFilter
{
  private final IJournaledSubscriptionSetFilterEventListener fFilterEventListener;
  private final EventMarkedQueue fDataModels;
  /**
   * Listener attached to the current upstream model; null while none is attached.
   */
  private       IJournaledSubscriptionSetDataModelEventListener fDataModelEventListener;

  //----------------------------------------------------------------------------
  // Construction

  public AJournaledSubscriptionSetFilter(final IModuleFeedbackChannel feedback,
                                      final EventPump eventPump,
                                      final long agingWindowInMilliseconds)
  {
    super(feedback, eventPump);
    fFilterEventListener = new FilterEventListener();
    fDataModels = new EventMarkedQueue(agingWindowInMilliseconds);
    fDataModelEventListener = null;
  }

  // Interface: IJournaledSubscriptionSetFilterEventHandler

  final public IJournaledSubscriptionSetFilterEventListener IJournaledSubscriptionSetFilterEventHandler_getFilterEventListener() {
    return fFilterEventListener;
  }

  //--------------------------------------------------------------------------
  // Data Model

  private void setDataModel(final EventMarker eventMarker,
                            final IJournaledSubscriptionSetDataModel dataModel)
  {
    assert(dataModel != null);
    // Detach must precede the add: the lookup inside clearDataModel would otherwise find the new
    // model at this marker and remove the listener from it instead of the old one. Passing false
    // records no null entry and skips the cleared hook, since the new entry supersedes it.
    clearDataModel(eventMarker, false);

    fDataModels.add(eventMarker, dataModel);

    // A fresh listener is built for every model, so none is shared between successive models.
    fDataModelEventListener = createDataModelEventListener();
    dataModel.IJournaledSubscriptionSetDataModel_addEventListener(fDataModelEventListener);

    // The hook runs after the listener is attached.
    noticeNewDataModel(eventMarker);
  }

  private void clearDataModel(final EventMarker eventMarker) {
    clearDataModel(eventMarker, true);
  }

  private void clearDataModel(final EventMarker eventMarker, final boolean isStandAloneEvent) {
    // If no model is found at the marker, nothing is detached, recorded or announced.
    final IJournaledSubscriptionSetDataModel dataModel = getDataModelOrNull(eventMarker);
    if (dataModel != null) {
      dataModel.IJournaledSubscriptionSetDataModel_removeEventListener(fDataModelEventListener);
      fDataModelEventListener = null;

      if (isStandAloneEvent) {
        // The null entry makes later lookups at or after this marker report no model.
        fDataModels.add(eventMarker, null); // records the cleared state at this marker

        noticeClearedDataModel(eventMarker);
      }
    }
  }

  private IJournaledSubscriptionSetDataModel getDataModelOrNull(final EventMarker eventMarker) {
    try {
      return (IJournaledSubscriptionSetDataModel) fDataModels.get(eventMarker);
    } catch (InvalidEventMarkerException ex) {
      // An invalid marker is treated the same as having no model.
      return null;
    }
  }

  protected final IJournaledSubscriptionSetDataModel getDataModel(final EventMarker eventMarker) throws InvalidEventMarkerException {
    // Unlike the lookup above, this lets InvalidEventMarkerException reach the caller and asserts
    // that a model exists at the marker.
    final IJournaledSubscriptionSetDataModel dataModel = (IJournaledSubscriptionSetDataModel) fDataModels.get(eventMarker);
    assert(dataModel != null);
    return dataModel;
  }

  //--------------------------------------------------------------------------
  // Abstract Behavior

  protected abstract IJournaledSubscriptionSetDataModelEventListener createDataModelEventListener();

  /**
   * Empty by default; subclasses override it to react once the new model is attached.
   */
  protected void noticeNewDataModel(final EventMarker eventMarker) {
    // Hook method
  }

  /**
   * Empty by default; called only when a stand-alone clear removed a model.
   */
  protected void noticeClearedDataModel(final EventMarker eventMarker) {
    // Hook method
  }

  //--------------------------------------------------------------------------
  // Our Event Listener

  private class FilterEventListener extends AJournaledSubscriptionSetFilterEventListener {
    public FilterEventListener() {
      super();
    }

    // Interface: IJournaledSubscriptionSetFilterEventListener

    public void IJournaledSubscriptionSetFilterEventListener_setDataModel(final JournaledSubscriptionSetFilterEvent event) {
      setDataModel(event.getEventMarker(),
                   event.getDataModel());
    }

    public void IJournaledSubscriptionSetFilterEventListener_clearDataModel(final JournaledSubscriptionSetFilterEvent event) {
      clearDataModel(event.getEventMarker());
    }
  }
}
