/*
 * Wraps instrumentation info listeners for IInstrumentationInfoNotification and reports
 * InstrumentationInfoResult as the result type. The public constructor and getInstance reach the
 * BaseDINotification constructor that sets the listener's parent link, and getInstance accepts any
 * ABaseDINotification. getCloneInstance builds a wrapper around a plain ICallback with no such
 * link.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class InstrumentationInfoNotification extends BaseDINotification {

	private static final long serialVersionUID = -4194520052797711758L;

	public InstrumentationInfoNotification() {
		super();
	}
  
  /**
   * This call resolves to the BaseDINotification constructor that takes an ABaseDINotification, so
   * the listener's parent link is set.
   */
  public InstrumentationInfoNotification(PostOffice po, AInstrumentationInfoNotification notification){
    super(po, IInstrumentationInfoNotification.class, notification);
  }
	
	/**
	 * Used by getInstance so that any ABaseDINotification subtype can be wrapped with its parent
	 * link set.
	 */
	private InstrumentationInfoNotification(PostOffice po, ABaseDINotification notification) {
		super(po, IInstrumentationInfoNotification.class, notification);
	}
  
  /**
   * The ICallback parameter selects the protected base constructor, which sets no parent link;
   * getCloneInstance uses this path.
   */
  private InstrumentationInfoNotification(PostOffice po, ICallback notification) {
    super(po, IInstrumentationInfoNotification.class, notification);
  }
  
  public static InstrumentationInfoNotification getInstance(final PostOffice po, final ABaseDINotification notification) {
    return new InstrumentationInfoNotification(po, notification);
  }
  
	public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		// notification has the static type ICallback, so the ICallback constructor above is
		// chosen.
		return new InstrumentationInfoNotification(po, notification);
	}

	public Class getResultType() {
		return InstrumentationInfoResult.class;
	}
}
