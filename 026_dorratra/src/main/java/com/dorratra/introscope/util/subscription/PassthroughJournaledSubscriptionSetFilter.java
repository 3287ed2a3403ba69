/*
 * Filter stage that sits between a source journaled subscription data model and its downstream
 * consumers and changes nothing. The inner listener receives each source event, calls a matching
 * notice hook, which does nothing here but may be overridden, and then calls the matching post
 * method to resend the event with the same indices or quantum. Every query method looks up the
 * source model by the caller's event marker through the inherited getDataModel and returns that
 * model's answer, so counts, ranges and values seen downstream are exactly those of the source.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A filter that can be introduced into a subscription data set stream. It
 * forwards every event and every data query unchanged to its source data model.
 */

public class PassthroughJournaledSubscriptionSetFilter extends AJournaledSubscriptionSetFilter {




  /**
   * All three arguments go straight to the superclass; this class keeps no state of its own.
   */
  public PassthroughJournaledSubscriptionSetFilter(IModuleFeedbackChannel feedback, EventPump eventPump, long agingWindowInMilliseconds) {
    super(feedback, eventPump, agingWindowInMilliseconds);
  }





  /// 
  /// DATA MODEL EVENT HANDLING
  /// 




  protected IJournaledSubscriptionSetDataModelEventListener createDataModelEventListener() { return new DataModelListener(); }



  /**
   * Each of the ten handlers follows the same two steps, notice first and then post, so any work
   * an overriding hook does is finished before the matching post call is made. Subscription
   * indices are forwarded unchanged, in step with the query methods below, which hand indices to
   * the source as given.
   */
  private class DataModelListener extends AJournaledSubscriptionSetDataModelEventListener {




    /**
     * A whole-set change carries no index, so only the bare notification is posted.
     */
    public void IJournaledSubscriptionSetDataModelEventListener_entireSetChanged(JournaledSubscriptionSetDataModelEvent event) {
      noticeEntireSetChanged(event);
      postEntireSetChanged();
    }

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged(JournaledSubscriptionSetDataModelEvent event) {
      noticeSubscriptionChanged(event);
      postSubscriptionChanged(event.getSubscriptionIndex());
    }


    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted(JournaledSubscriptionSetDataModelEvent event) {
      noticeSubscriptionInserted(event);
      postSubscriptionInserted(event.getSubscriptionIndex());
    }

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved(JournaledSubscriptionSetDataModelEvent event) {
      noticeSubscriptionRemoved(event);
      postSubscriptionRemoved(event.getSubscriptionIndex());
    }

    public void IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved(JournaledSubscriptionSetDataModelEvent event) {
      noticeSubscriptionMoved(event);
      // A move is resent with both its old and new index, taken from the source event in that
      // order.
      postSubscriptionMoved(event.getOldSubscriptionIndex(), event.getNewSubscriptionIndex());
    }


    public void IJournaledSubscriptionSetDataModelEventListener_dataChanged(JournaledSubscriptionSetDataModelEvent event) {
      noticeDataChanged(event);
      postDataChanged(event.getSubscriptionIndex());
    }

    public void IJournaledSubscriptionSetDataModelEventListener_quantumChanged(JournaledSubscriptionSetDataModelEvent event) {
      noticeQuantumChanged(event);
      // The new quantum from the source event is resent as is.
      postQuantumChanged(event.getQuantum());
    }


    public void IJournaledSubscriptionSetDataModelEventListener_startBatch(JournaledSubscriptionSetDataModelEvent event) {
      noticeStartBatch(event);
      // Start and finish are posted one for one, so a batch opened downstream is closed only when
      // the source sends its own finish event.
      postStartBatch();
    }

    public void IJournaledSubscriptionSetDataModelEventListener_finishBatch(JournaledSubscriptionSetDataModelEvent event) {
      noticeFinishBatch(event);
      postFinishBatch();
    }


    public void IJournaledSubscriptionSetDataModelEventListener_dataModelBehind(JournaledSubscriptionSetDataModelEvent event) {
      noticeDataModelBehind(event);
      // The behind signal is forwarded without any data; nothing in this class tries to catch up
      // by itself.
      postDataModelBehind();
    }

  }



  /**
   * The ten notice methods are empty hooks for subclasses; each receives the untouched source
   * event and runs before its post call, so an override can inspect or record the event without
   * having to repost anything.
   */
  protected void noticeEntireSetChanged(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeSubscriptionChanged(JournaledSubscriptionSetDataModelEvent event) {}


  protected void noticeSubscriptionInserted(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeSubscriptionRemoved(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeSubscriptionMoved(JournaledSubscriptionSetDataModelEvent event) {}


  protected void noticeDataChanged(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeQuantumChanged(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeStartBatch(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeFinishBatch(JournaledSubscriptionSetDataModelEvent event) {}

  protected void noticeDataModelBehind(JournaledSubscriptionSetDataModelEvent event) {}







  ///
  /// SOURCE DATA MODEL PASS THROUGH METHODS
  ///


  public int IJournaledSubscriptionSetDataModel_getSubscriptionCount(EventMarker eventMarker) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getSubscriptionCount(eventMarker); }





  /**
   * Every query method shares one pattern: the event marker selects the source model through
   * getDataModel, and the same marker is then passed on to that model, so an
   * InvalidEventMarkerException from either the lookup or the source reaches the caller unchanged.
   * These three set-wide range queries pass defaultValue through untouched.
   */
  public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getValueRange(eventMarker, defaultValue); }

  public Range IJournaledSubscriptionSetDataModel_getMinRange(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getMinRange(eventMarker, defaultValue); }

  public Range IJournaledSubscriptionSetDataModel_getMaxRange(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getMaxRange(eventMarker, defaultValue); }





  /**
   * Per-subscription queries hand the index on as given; this class does no range check, so what
   * an out-of-range index does depends on the source model.
   */
  public Metric IJournaledSubscriptionSetDataModel_getMetricForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getMetricForSubscription(eventMarker, index); }

  public Frequency IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(eventMarker, index); }

  public boolean IJournaledSubscriptionSetDataModel_hasData(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_hasData(eventMarker, index); }

  public int IJournaledSubscriptionSetDataModel_getValueCount(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getValueCount(eventMarker, index); }

  public int IJournaledSubscriptionSetDataModel_getHoleValueCount(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getHoleValueCount(eventMarker, index); }

  /**
   * This overload adds an index to the set-wide getValueRange above and returns the source's range
   * for that one subscription.
   */
  public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, int index, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getValueRange(eventMarker, index, defaultValue); }





  /**
   * Earliest and latest quantum come straight from the source, with no adjustment in this class
   * for the aging window.
   */
  public long IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(eventMarker, index); }

  public long IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(eventMarker, index); }





  /**
   * The array results are the very arrays the source returns; nothing is copied here, so a caller
   * that writes into one writes into whatever the source handed out.
   */
  public double[] IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(eventMarker, index); }

  public double[] IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(EventMarker eventMarker, int index, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(eventMarker, index, defaultValue); }

  public double[] IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(EventMarker eventMarker, int index, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(eventMarker, index, defaultValue); }

  public double[] IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(EventMarker eventMarker, int index, double defaultValue) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(eventMarker, index, defaultValue); }



  public IMetricDataValue[] IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(eventMarker, index); }

  /**
   * Whatever the source returns for a quantum it has no value for is returned here too; no
   * substitute is made.
   */
  public IMetricDataValue IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(EventMarker eventMarker, int index, long quantum) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(eventMarker, index, quantum); }






  /**
   * Set-wide latest quantum and timestamp bounds are also read from the source using the caller's
   * marker.
   */
  public long IJournaledSubscriptionSetDataModel_getLatestQuantum(EventMarker eventMarker) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getLatestQuantum(eventMarker); }

  public long IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(EventMarker eventMarker) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(eventMarker); }

  public long IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(EventMarker eventMarker) throws InvalidEventMarkerException { return getDataModel(eventMarker).IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(eventMarker); }

}
