/*
 * Connects a post office to a dynamic instrumentation helper through CallbackConnector. The two
 * constructors differ only in the helper type and the interface they register under, and both pass
 * the close handler straight to the base class.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicInstrumentationNotificationConnector extends CallbackConnector {

  /**
   * Used for temporary instrumentation helpers, registered under
   * ITemporaryInstrumentationNotification; EndpointNotFoundException comes from the
   * CallbackConnector constructor.
   */
  public DynamicInstrumentationNotificationConnector(final PostOffice po,
                                                     final TemporaryInstrumentationNotification helper,
                                                     final ICallbackConnectorCloseNotification closeNotificationHandler) throws EndpointNotFoundException {
    super(po, helper,ITemporaryInstrumentationNotification.class, closeNotificationHandler);
  }
  
  /**
   * Used for any BaseDINotification wrapper, registered under IBaseDINotification whatever the
   * wrapper's own callback interface is, and it propagates the same exception.
   */
  public DynamicInstrumentationNotificationConnector(final PostOffice po,
                                                     final BaseDINotification helper,
                                                     final ICallbackConnectorCloseNotification closeNotificationHandler) throws EndpointNotFoundException {
    super(po, helper,IBaseDINotification.class, closeNotificationHandler);
  }

}
