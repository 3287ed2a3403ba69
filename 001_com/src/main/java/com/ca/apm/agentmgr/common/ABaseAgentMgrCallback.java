/*
 * Base for agent manager callbacks that guarantees the closing work runs at most once. A
 * synchronized closed flag is tested and set in one step. close() then also closes any parent
 * callback set by a subclass and forgets it.
 */
package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.AgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;

public abstract class ABaseAgentMgrCallback
    implements IBaseAgentMgrCallback
{
    /**
     * Test-and-set: returns the flag's previous value, so only the first caller ever gets false;
     * synchronized so two concurrent callers cannot both see false.
     */
    private synchronized boolean setClosed()
    {
        boolean beforeClosing = fIsClosed;
        fIsClosed = true;
        return beforeClosing;
    }

    public abstract Class getResultType();

    public abstract void deliverResult(AgentMgrResult pResult) throws ConnectionException;

    public final void closing() throws ConnectionException
    {
        // Runs the subclass hook only on the first call; later calls, through closing() or
        // close(), do nothing here.
        if (!setClosed()) {
            executeOnClosing();
        }
    }

    protected abstract void executeOnClosing() throws ConnectionException;

    protected synchronized void setParentCallback(Callback pParent) {
        fParentCallback = pParent;
    }

    /**
     * Already holds this object's lock when closing() enters the synchronized setClosed(), which
     * is allowed because Java monitors are reentrant.
     */
    public synchronized void close() throws ConnectionException
    {
        closing();
        if (fParentCallback != null)
        {
            fParentCallback.close();
        }
        // Clearing the parent means a repeated close() will not close the parent a second time.
        fParentCallback = null;
    }

    private boolean fIsClosed = false;
    private Callback fParentCallback;
}
