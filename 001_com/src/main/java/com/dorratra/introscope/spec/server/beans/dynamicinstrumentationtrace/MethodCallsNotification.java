/*
 * Wraps method call listeners for IMethodCallsNotification and reports MethodCallsResult as the
 * result type. The public constructor and getInstance set the listener's parent link through
 * BaseDINotification, and getInstance accepts any ABaseDINotification. getCloneInstance wraps a
 * plain ICallback with no such link.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class MethodCallsNotification extends BaseDINotification {

	private static final long serialVersionUID = -4194520052797711758L;

	public MethodCallsNotification() {
		super();
	}
  
  /**
   * This call resolves to the base constructor that takes an ABaseDINotification, so the
   * listener's parent link is set.
   */
  public MethodCallsNotification(PostOffice po, AMethodCallsNotification notification){
    super(po, IMethodCallsNotification.class, notification);
  }
  
	/**
	 * The ICallback parameter selects the protected base constructor, which sets no parent link;
	 * getCloneInstance uses this path.
	 */
	private MethodCallsNotification(PostOffice po, ICallback notification) {
		super(po, IMethodCallsNotification.class, notification);
	}

	/**
	 * Used by getInstance so that any ABaseDINotification subtype can be wrapped with its link
	 * set.
	 */
	private MethodCallsNotification(PostOffice po, ABaseDINotification notification) {
		super(po, IMethodCallsNotification.class, notification);
	}
  
	public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		// notification has the static type ICallback, so the constructor above is chosen.
		return new MethodCallsNotification(po, notification);
	}

	public Class getResultType() {
		return MethodCallsResult.class;
	}
  
  public static MethodCallsNotification getInstance(final PostOffice po, final ABaseDINotification notification) {
    return new MethodCallsNotification(po, notification);
  }
}
