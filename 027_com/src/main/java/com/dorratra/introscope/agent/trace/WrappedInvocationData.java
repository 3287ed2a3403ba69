/*
 * Adapts one InvocationData to the IStackElement interface by forwarding nearly every call to it.
 * The only state the wrapper adds is a parent link of its own, kept in fParent and set through
 * setParent rather than read from the wrapped data. Finished-state calls are not forwarded:
 * isFinished always returns false and setFinished ignores its argument. Reads and writes go
 * straight through, so changes made via the wrapper show up in the InvocationData and in any other
 * holder of it.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a wrapped InvocationData
 */
public final class WrappedInvocationData implements IStackElement {
    
    /**
     * Final, so a wrapper stays bound to the one InvocationData it was built with.
     */
    private final InvocationData fData;

    /**
     * Owned by the wrapper, not by the InvocationData; it stays null until setParent is called.
     */
    private IStackElement fParent;
    
    public WrappedInvocationData(InvocationData data) {
        // There is no null check. With null data every forwarding method throws
        // NullPointerException, while getParent, setParent, isFinished and setFinished still work.
        fData = data;
    }

    /**
     * @return the underlying InvocationData
     */
    public InvocationData getInvocationData()
    {
        // Returns the same instance given to the constructor, so callers can reach members that
        // IStackElement does not declare.
        return fData;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#addAppMapSocketCursor(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
    public void addAppMapSocketCursor(ITransactionElement cursorElement)
    {
        // The cursor is stored in the wrapped data, so getAppMapSocketCursors on this wrapper or
        // on the data itself will include it.
        fData.addAppMapSocketCursor(cursorElement);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#addParameterCallbacks(java.util.Map)
     */
    public void addParameterCallbacks(Map parameterCallbacks)
    {
        fData.addParameterCallbacks(parameterCallbacks);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#get(java.lang.String)
     */
    public Object get(String key)
    {
        // Reads the wrapped data's key store, so a value put through any wrapper of the same
        // InvocationData is visible here.
        return fData.get(key);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getAppMapSocketCursors()
     */
    public Iterator getAppMapSocketCursors()
    {
        return fData.getAppMapSocketCursors();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getComponentName()
     */
    public String getComponentName()
    {
        return fData.getComponentName();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getCursor()
     */
    public ITransactionElement getCursor()
    {
        return fData.getCursor();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getLastFrontendCursor()
     */
    public ITransactionElement getLastFrontendCursor()
    {
        return fData.getLastFrontendCursor();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getMyThread()
     */
    public Runnable getMyThread()
    {
        return fData.getMyThread();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getParameterCallbacks(java.util.Map)
     */
    public Map getParameterCallbacks(Map whichParm)
    {
        return fData.getParameterCallbacks(whichParm);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getParent()
     */
    public IStackElement getParent()
    {
        // Read from the wrapper's own field, not from fData, so two wrappers around the same
        // InvocationData can report different parents.
        return fParent;
    }

    /**
     * @param parent The parent to set.
     */
    public void setParent(IStackElement parent)
    {
        // Replaces any earlier parent; null is accepted and makes getParent return null.
        fParent = parent;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStallPoint()
     */
    public IStallPoint getStallPoint()
    {
        return fData.getStallPoint();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartCursorAt(int)
     */
    public ITransactionElement getStartCursorAt(int stallLevels)
    {
        // stallLevels is passed through unchanged; any range check is left to the wrapped data.
        return fData.getStartCursorAt(stallLevels);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartCursorsCount()
     */
    public int getStartCursorsCount()
    {
        return fData.getStartCursorsCount();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartCursorsIterator()
     */
    public Iterator getStartCursorsIterator()
    {
        return fData.getStartCursorsIterator();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartInstancePositionAt(int)
     */
    public int getStartInstancePositionAt(int stallLevels)
    {
        // Like getStartCursorAt, this passes stallLevels through with no check of its own.
        return fData.getStartInstancePositionAt(stallLevels);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartTransactionElement()
     */
    public ITransactionElement getStartTransactionElement()
    {
        return fData.getStartTransactionElement();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getTransactionCollectionStatus()
     */
    public TransactionCollectStatus getTransactionCollectionStatus()
    {
        return fData.getTransactionCollectionStatus();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getTransactionInstanceList()
     */
    public List getTransactionInstanceList()
    {
        return fData.getTransactionInstanceList();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getWallClockElapsedTime()
     */
    public long getWallClockElapsedTime()
    {
        // Elapsed, start and finish times all come from fData, so the wrapper adds no timing of
        // its own.
        return fData.getWallClockElapsedTime();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getWallClockFinishTime()
     */
    public long getWallClockFinishTime()
    {
        return fData.getWallClockFinishTime();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#getWallClockStartTime()
     */
    public long getWallClockStartTime()
    {
        return fData.getWallClockStartTime();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#hasFrontBoundary()
     */
    public boolean hasFrontBoundary()
    {
        return fData.hasFrontBoundary();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#hasInvocationThrownException()
     */
    public boolean hasInvocationThrownException()
    {
        return fData.hasInvocationThrownException();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#isStalled()
     */
    public boolean isStalled()
    {
        return fData.isStalled();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#isTransactionAborted()
     */
    public boolean isTransactionAborted()
    {
        // Unlike the placeholder cache, which always reports true, this reflects the wrapped
        // data's own state.
        return fData.isTransactionAborted();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#markStartTransaction()
     */
    public void markStartTransaction()
    {
        fData.markStartTransaction();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#notifyStackElementOfNewCrossCorrelation(java.lang.Object)
     */
    public void notifyStackElementOfNewCrossCorrelation(Object crossCorrelationId)
    {
        fData.notifyStackElementOfNewCrossCorrelation(crossCorrelationId);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#put(java.lang.String, java.lang.Object)
     */
    public Object put(String key, Object object)
    {
        // Returns whatever the wrapped put returns, with no change to the result.
        return fData.put(key, object);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setCursor(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
    public void setCursor(ITransactionElement cursor)
    {
        fData.setCursor(cursor);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setLastFrontendCursor(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
    public void setLastFrontendCursor(ITransactionElement lastFrontendCursor)
    {
        fData.setLastFrontendCursor(lastFrontendCursor);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setParameterCallback(com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback)
     */
    public void setParameterCallback(IInvocationDataParameterCallback invocationDataCallback)
    {
        fData.setParameterCallback(invocationDataCallback);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setStalled()
     */
    public void setStalled()
    {
        // The stall flag lives in fData, so setStalled and unsetStalled through the wrapper change
        // the flag that isStalled reads back.
        fData.setStalled();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setStartInstancePositionAt(int, int)
     */
    public void setStartInstancePositionAt(int index, int stallLevels)
    {
        // The arguments keep their order, index first and stallLevels second, so the wrapped data
        // receives them exactly as given.
        fData.setStartInstancePositionAt(index, stallLevels);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setStartTransactionElement(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
    public void setStartTransactionElement(ITransactionElement startTransactionElement)
    {
        fData.setStartTransactionElement(startTransactionElement);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#setTransactionCollectStatus(com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus)
     */
    public void setTransactionCollectStatus(TransactionCollectStatus aStatus)
    {
        fData.setTransactionCollectStatus(aStatus);
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IStackElement#unsetStalled()
     */
    public void unsetStalled()
    {
        fData.unsetStalled();
    }

    /**
     * Constant false whatever the state of fData; the finished state is neither kept here nor
     * forwarded.
     */
    public boolean isFinished()
    {
        // Do nothing, always return false
        return false;
    }

	/**
	 * The argument is discarded, so isFinished still returns false even after setFinished(true).
	 */
	@Override
	public void setFinished(boolean finish){
		//does nothing
	}

    public void setMarkedForDiscoveryTrace(boolean setDiscoveryTrace)
    {
        // Unlike the finished flag, this one is forwarded, so isMarkedForDiscoveryTrace reads back
        // the value set here.
        fData.setMarkedForDiscoveryTrace(setDiscoveryTrace);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMarkedForDiscoveryTrace() {
        return fData.isMarkedForDiscoveryTrace();
    }

}
