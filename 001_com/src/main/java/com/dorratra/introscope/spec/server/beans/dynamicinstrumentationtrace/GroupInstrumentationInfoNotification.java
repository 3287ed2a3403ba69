/*
 * Wraps group instrumentation info listeners for IGroupInstrumentationInfoNotification and reports
 * GroupInstrumentationInfoResult as the result type. The public constructor and getInstance reach
 * the BaseDINotification constructor that sets the listener's parent link, and getInstance accepts
 * any ABaseDINotification. getCloneInstance builds a wrapper around a plain ICallback, which gets
 * no parent link.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class GroupInstrumentationInfoNotification extends BaseDINotification {

	private static final long serialVersionUID = -4194520052797711758L;

	public GroupInstrumentationInfoNotification() {
		super();
	}
  
  /**
   * This call resolves to the BaseDINotification constructor that takes an ABaseDINotification, so
   * the listener's parent link is set.
   */
  public GroupInstrumentationInfoNotification(PostOffice po, AGroupInstrumentationInfoNotification notification){
    super(po, IGroupInstrumentationInfoNotification.class, notification);
  }
  
	/**
	 * The ICallback parameter selects the protected base constructor, which sets no parent link;
	 * getCloneInstance uses this path.
	 */
	private GroupInstrumentationInfoNotification(PostOffice po, ICallback notification) {
		super(po, IGroupInstrumentationInfoNotification.class, notification);
	}

	/**
	 * Used by getInstance so that any ABaseDINotification subtype can be wrapped with its parent
	 * link set.
	 */
	private GroupInstrumentationInfoNotification(PostOffice po, ABaseDINotification notification) {
		super(po, IGroupInstrumentationInfoNotification.class, notification);
	}
  
	public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		// notification has the static type ICallback, so the ICallback constructor above is
		// chosen.
		return new GroupInstrumentationInfoNotification(po, notification);
	}

	public Class getResultType() {
		return GroupInstrumentationInfoResult.class;
	}
  
  public static GroupInstrumentationInfoNotification getInstance(final PostOffice mainPO, ABaseDINotification notification) {
    return new GroupInstrumentationInfoNotification(mainPO, notification);
  }
}
