package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.AgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;

/**
 * This is the base implementation of IBaseAgentMgrCallback which has the 
 * high level hooks  <br>
 *  1) closing is about to begin <br>
 *  2) deliver result has been called
 */
public abstract class ABaseAgentMgrCallback implements IBaseAgentMgrCallback {

	/**
	 * This method sets the closed flag and returns its previous value
	 */
	private synchronized boolean setClosed() {
		// The method is synchronized, so of two concurrent callers only one can see false.
		boolean beforeClosing = fIsClosed;
		fIsClosed = true;
		return beforeClosing;
	}
	
	public abstract void deliverResult(AgentMgrResult result) throws ConnectionException;

	/**
	 * It is executed when it is about to closed
	 * @throws ConnectionException is a problem occurs closing connection
	 */
	protected abstract void executeOnClosing() throws ConnectionException;
	
	/**
	 * member variable: flag indicating closing
	 */
	private boolean fIsClosed = false;

	/**
	 * member variable parent callback
	 */
	private Callback fParentCallback;
	
	/**
	 * this method ensures that executeOnClosing is run only on the first call.
	 * @throws ConnectionException if executeOnClosing fails
	 */
	public final void closing() throws ConnectionException {
		// Only the first caller gets false; later calls return without running executeOnClosing.
		boolean beforeClosing = this.setClosed();
		//need to avoid calling multiple times
		if (! beforeClosing) {
			executeOnClosing();
		}
	}
	
	/**
	 * sets the parent callback
	 * @param callback the callback that is parent of this communication
	 */
	protected synchronized void setParentCallback(Callback callback) {
		fParentCallback = callback;
	}
	
	/** 
	 * this method closes the call back forwarding to the parent
	 * and then drops the reference to the parent.
	 * @throws ConnectionException if closing fails
	 */
	public synchronized void close() throws ConnectionException {
			// If executeOnClosing throws, the parent is not closed and its reference is kept. A
			// later call skips executeOnClosing but can still close the parent.
			closing();
			if (this.fParentCallback != null) {
				this.fParentCallback.close();
			}
			// Dropping the reference makes later close() calls run only closing(), which does
			// nothing after the first call.
			fParentCallback = null;
	}
	
	public abstract Class getResultType();
	
	

}
