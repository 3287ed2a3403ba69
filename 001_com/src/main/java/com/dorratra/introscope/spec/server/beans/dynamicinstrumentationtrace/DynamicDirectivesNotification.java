/*
 * Wraps directive listeners for IDynamicDirectivesNotification and reports DynamicDirectivesResult
 * as the result type. The public constructor and getInstance both reach the BaseDINotification
 * constructor that sets the listener's parent link, and getInstance accepts any
 * ABaseDINotification. getCloneInstance builds a wrapper around a plain ICallback, which gets no
 * parent link.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicDirectivesNotification extends BaseDINotification {

	private static final long serialVersionUID = -4194520052797711758L;

	public DynamicDirectivesNotification() {
		super();
	}
  
  /**
   * This call resolves to the BaseDINotification constructor that takes an ABaseDINotification, so
   * the listener's parent link is set.
   */
  public DynamicDirectivesNotification(PostOffice po, ADynamicDirectivesNotification notification){
    super(po, IDynamicDirectivesNotification.class, notification);
  }
	
	/**
	 * The ICallback parameter selects the protected base constructor, which sets no parent link;
	 * getCloneInstance uses this path.
	 */
	private DynamicDirectivesNotification(PostOffice po, ICallback notification) {
		super(po, IDynamicDirectivesNotification.class, notification);
	}  

	/**
	 * Lets getInstance accept any ABaseDINotification subtype, not just directive listeners, while
	 * still setting the parent link.
	 */
	private DynamicDirectivesNotification(PostOffice po, ABaseDINotification notification) {
		super(po, IDynamicDirectivesNotification.class, notification);
	}
  
	public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		// notification has the static type ICallback, so the ICallback constructor above is the
		// one chosen.
		return new DynamicDirectivesNotification(po, notification);
	}

	public Class getResultType() {
		return DynamicDirectivesResult.class;
	}
  
  public static DynamicDirectivesNotification getInstance(final PostOffice mainPO, final ABaseDINotification callback) {
    return new DynamicDirectivesNotification(mainPO, callback);
  }
}
