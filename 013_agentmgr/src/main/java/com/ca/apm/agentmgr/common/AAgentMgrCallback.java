package com.ca.apm.agentmgr.common;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * This is the base class for the callback that are handling results
 */
public abstract class AAgentMgrCallback extends Callback {
	
	/**
	 * AgentMrgPropertyCallback uses the same value. Changing it breaks deserialization of
	 * callbacks serialized with the old one.
	 */
	private static final long serialVersionUID = -4194520052797711758L;

	/**
	 * default constructor
	 */
	public AAgentMgrCallback() {
		// Empty constructor
	}
	
	/**
	 * constructor
	 * @param po the PostOffice
	 * @param notification the IBaseAgentMgrCallback
	 */
	public AAgentMgrCallback(PostOffice po, IBaseAgentMgrCallback notification) {
		// Callbacks built this way are bound to IBaseAgentMgrCallback, and no parent link is set
		// on the notification.
		super(po, IBaseAgentMgrCallback.class, notification);
	}
	
	/**
	 * this is useful when multiple implementations of callback interfaces
	 * this method instantiates an instance of the child callback
	 * @param po the PostOffice
	 * @param notification the IBaseAgentMgrCallback
	 * @return the AAgentMgrCallback
	 */
	public abstract AAgentMgrCallback getCloneInstance(PostOffice po,
			ICallback notification);
	
	/**
	 * constructor
	 * @param po the PostOffice
	 * @param callbackInterface the callbackInterface
	 * @param notification the IBaseAgentMgrCallback
	 */
	public AAgentMgrCallback(PostOffice po, Class callbackInterface,
			ABaseAgentMgrCallback notification) {
		super(po, callbackInterface, notification);
		
		// This links the notification back to this callback, so ABaseAgentMgrCallback.close() also
		// closes this callback.
		notification.setParentCallback(this);
	}

	/**
	 * creates the callback without a PostOffice
	 * @param notification the IBaseAgentMgrCallback
	 */
	public AAgentMgrCallback(IBaseAgentMgrCallback notification) {
		super(IBaseAgentMgrCallback.class, notification);
	}

	/**
	 * main constructor
	 * @param po the PostOffice
	 * @param callbackInterface the callbackInterface
	 * @param notification the ICallback
	 */
	protected AAgentMgrCallback(PostOffice po, Class callbackInterface,
			ICallback notification) {
		// This does not set a parent callback, so closing the notification does not reach this
		// callback.
		super(po, callbackInterface, notification);

	}
	
	/**
	 * @return the AgentMgrResult subclass that this callback expects
	 */
	public abstract Class getResultType();

}
