package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * property change based implementation of the base agent manager callback
 * invoking a method on the server or agent... this class gets sent across
 * in wrapped as a distributed object.
 */
public class AgentMrgPropertyCallback extends AAgentMgrCallback {

	/*
	 * Class Variables
	 */
	private static final long serialVersionUID = -4194520052797711758L;
	
	/**
	 * default constructor
	 */
	public AgentMrgPropertyCallback() {
		// Default constructor for deserialization
	}

	/**
	 * constructor
	 * @param po the PostOffice
	 * @param notification the AAgentMgrPropertyNotification
	 */
	public AgentMrgPropertyCallback(final PostOffice po, 
			final AAgentMgrPropertyNotification notification) {
		// Through the parent constructor, the notification gets this callback as its parent, so
		// closing it closes this callback.
		super(po, IAgentMgrPropertyNotification.class, notification);
	}
	
	/**
	 * creates the callback for any ICallback notification
	 * @param po the PostOffice
	 * @param notification the ICallback
	 */
	private AgentMrgPropertyCallback(final PostOffice po, final ICallback notification) {
		// Any ICallback is accepted here, so no parent link is set on the notification.
		super(po, IAgentMgrPropertyNotification.class, notification);
	}
	
	/**
	 * this is useful when multiple implementations of callback interfaces
	 * this method instantiates an instance of the child callback
	 * @param po the PostOffice
	 * @param notification the ICallback
	 * @return the AAgentMgrCallback
	 */
	public AAgentMgrCallback getCloneInstance(final PostOffice po,
			final ICallback notification) {
		// The clone keeps this subclass, so results still go through
		// IAgentMgrPropertyNotification.
		return new AgentMrgPropertyCallback(po, notification);
	}

	/**
	 * the expected result is PropertyAgentMgrResult
	 * @return PropertyAgentMgrResult.class
	 */
	public Class getResultType() {
		return PropertyAgentMgrResult.class;
	}
	
	/**
	 * Utility method to build an AgentMgrCallback
	 * 
	 * @param  mainPO
	 * 	the post office that is hub for communication
	 * @param  callback
	 * 	the callback impl that is called on result
	 * @return
	 * 	a agent manager callback that can be added to a message
	 */
	public static AgentMrgPropertyCallback getInstance(final PostOffice mainPO,final ABaseAgentMgrCallback callback) {
		// An ABaseAgentMgrCallback is not an AAgentMgrPropertyNotification, so this calls the
		// private ICallback constructor. No parent link is set, whatever the runtime type.
		return new AgentMrgPropertyCallback(mainPO, callback);
	}
	
}
