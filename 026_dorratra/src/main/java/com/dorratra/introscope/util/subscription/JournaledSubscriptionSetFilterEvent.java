/*
 * Event announcing that a filter's data model was set or cleared: the two static factories are the
 * only way to build one, the set event carrying a model that must not be null and the clear event
 * carrying none, and both pass 3003 as the first superclass argument.
 */
package com.dorratra.introscope.util.subscription;

public class JournaledSubscriptionSetFilterEvent extends AJournaledSubscriptionSetDataModelEvent {




  public static final int kSetDataModel = 6001;
  public static final int kClearDataModel = 6002;




  public static JournaledSubscriptionSetFilterEvent getSetDataModelEvent(IJournaledSubscriptionSetDataModel dataModel) {
    return new JournaledSubscriptionSetFilterEvent(kSetDataModel, dataModel);
  }

  public static JournaledSubscriptionSetFilterEvent getClearDataModelEvent() {
    return new JournaledSubscriptionSetFilterEvent(kClearDataModel);
  }




  private final IJournaledSubscriptionSetDataModel fDataModel;




  private JournaledSubscriptionSetFilterEvent(int eventID) {
    super(3003, eventID);
    fDataModel = null;
  }

  private JournaledSubscriptionSetFilterEvent(int eventID, IJournaledSubscriptionSetDataModel dataModel) {
    super(3003, eventID);
    assert dataModel != null;
    fDataModel = dataModel;
  }




  /**
   * Null for a clear event.
   */
  public IJournaledSubscriptionSetDataModel getDataModel() { return fDataModel; }

}
