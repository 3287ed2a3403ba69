package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Wraps an IBaseDINotification callback without a post office.<br>
 * No clone instance and no result type are provided.
 */
public class SimpleBaseDINotification extends BaseDINotification {
  
  /**
   * No post office and no parent link are set.
   */
  public SimpleBaseDINotification(final IBaseDINotification callback) {
    super(callback);
  }

  @Override
  public BaseDINotification getCloneInstance(final PostOffice po, final ICallback notification) {
    // Callers must handle null from this method and from getResultType.
    return null;
  }

  @Override
  public Class getResultType() {
    return null;
  }

}
