/*
 * Callback wrapper that registers a dynamic instrumentation listener with a post office under a
 * given callback interface. Subclasses supply the result class they carry and a way to build a new
 * wrapper of the same kind around another listener.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public abstract class BaseDINotification extends Callback {

	public abstract Class getResultType();

	/**
	 * Subclasses return a new wrapper of their own kind bound to the given post office and
	 * listener.
	 */
	public abstract BaseDINotification getCloneInstance(PostOffice po, ICallback notification);

	/**
	 * This is the only constructor that links the listener back to this wrapper, which lets the
	 * listener's close also close this Callback.
	 */
	public BaseDINotification(PostOffice po, Class callbackInterface,
			ABaseDINotification notification) {
		super(po, callbackInterface, notification);
    notification.setParentCallback(this);
	}

	/**
	 * Registers under IBaseDINotification itself and sets no parent link.
	 */
	public BaseDINotification(PostOffice po, IBaseDINotification notification) {
		super(po, IBaseDINotification.class, notification);
	}

  public BaseDINotification(IBaseDINotification notification)
  {
    super(IBaseDINotification.class, notification);
  }
  
	/**
	 * Used for wrappers around a plain ICallback, such as clones; it sets no parent link either.
	 */
	protected BaseDINotification(PostOffice po, Class callbackInterface, ICallback notification) {
		super(po, callbackInterface, notification);
	}

	public BaseDINotification() {
		super();
	}
}
