package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;

/**
 * This is the superclass for all classes that represent Events
 * communicated across the listening system. This superclass exists
 * so that all queues and tracking fabric can be implemented in a
 * type-safe manner.
 *
 */
public  abstract class  AJournaledSubscriptionSetDataModelEvent
       extends         AListenerEvent
{
  //----------------------------------------------------------------------------
  // Known AJournaledSubscriptionSetDataModelEvent ClassIDs

  static public final int kClassSubscriptionSetDataModelEvent             = 3001;
  /**
   * Class IDs checked by the listener base classes before they cast an event; each listener
   * accepts exactly one of these.
   */
  static public final int kClassSubscriptionSetDataModelModificationEvent = 3002;
  static public final int kClassSubscriptionSetFilterEvent                = 3003;
  static public final int kClassSubscriptionSetFilterModificationEvent    = 3004;

  //--------------------------------------------------------------------------
  // SerialNumbers

  private static int sNextSerialNumber = 1;
  /**
   * Synchronized so events built on different threads get distinct numbers. Numbering starts at 1
   * and wraps to negative after Integer.MAX_VALUE.
   */
  private static synchronized int getNextSerialNumber() {return sNextSerialNumber++;}

  //----------------------------------------------------------------------------
  // Construction

  public AJournaledSubscriptionSetDataModelEvent(final int classID,
                                        final int eventID)
  {
    super(getNextSerialNumber(), classID, eventID);
  }
}
