/*
 * Wraps dynamic instrumentation listeners for IDynamicInstrumentationNotification, and reports the
 * general DynamicInstrumentationResult class rather than a narrower subtype. The public
 * constructor and getInstance reach the BaseDINotification constructor that sets the listener's
 * parent link, and getInstance accepts any ABaseDINotification. getCloneInstance builds a wrapper
 * around a plain ICallback with no such link.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicInstrumentationNotification extends BaseDINotification {

	private static final long serialVersionUID = -4194520052797711758L;

	public DynamicInstrumentationNotification() {
		super();
	}
  
  /**
   * This call resolves to the BaseDINotification constructor that takes an ABaseDINotification, so
   * the listener's parent link is set.
   */
  public DynamicInstrumentationNotification(PostOffice po, ADynamicInstrumentationNotification notification){
    super(po, IDynamicInstrumentationNotification.class, notification);
  }
  
	/**
	 * The ICallback parameter selects the protected base constructor, which sets no parent link;
	 * getCloneInstance relies on it.
	 */
	private DynamicInstrumentationNotification(PostOffice po, ICallback notification) {
		super(po, IDynamicInstrumentationNotification.class, notification);
	}

	/**
	 * Used by getInstance so that any ABaseDINotification subtype can be wrapped with its parent
	 * link set.
	 */
	private DynamicInstrumentationNotification(PostOffice po, ABaseDINotification notification) {
		super(po, IDynamicInstrumentationNotification.class, notification);
	}
  
	public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		// notification has the static type ICallback, so the ICallback constructor above is
		// chosen.
		return new DynamicInstrumentationNotification(po, notification);
	}

	public Class getResultType() {
		return DynamicInstrumentationResult.class;
	}
  
  public static DynamicInstrumentationNotification getInstance(final PostOffice mainPO, final ABaseDINotification callback) {
    return new DynamicInstrumentationNotification(mainPO, callback);
  }
}
