/*
 * Supplies one shared IStackElement, reached through kInstance or getInstance, that answers
 * isTransactionAborted with true and ignores everything else. It has no fields, so the same object
 * can be returned to any number of threads and stacks. Because its iterator getters return null
 * rather than empty iterators, callers that may receive it must check for null before iterating.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null object used in place of a real stack element. Every getter except isTransactionAborted
 * returns null, 0 or false, and every setter does nothing.
 */
public class AbortedStackElement implements IStackElement {
    /**
     * Created once when the class loads; the class has no state, so sharing this one object is
     * enough.
     */
    public final static IStackElement kInstance = new AbortedStackElement();

    /**
     * Ignored, so isNotTop stays false after a call with true.
     */
    public void setNotTop(boolean value) {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getParent()
     */
    public IStackElement getParent() {
        // Null parent means a caller walking up the stack stops at this element.
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getCursor()
     */
    public ITransactionElement getCursor() {
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#setCursor(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
    public void setCursor(ITransactionElement cursor) {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#hasInvocationThrownException()
     */
    public boolean hasInvocationThrownException() {
        // Always false, so a result filter would not count this element as having thrown.
        return false;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getMyThread()
     */
    public Runnable getMyThread() {
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getWallClockElapsedTime()
     */
    public long getWallClockElapsedTime() {
        // Elapsed, start and finish times are all 0, so durations computed from them come out as
        // 0.
        return 0;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getWallClockStartTime()
     */
    public long getWallClockStartTime() {
        return 0;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#setStalled()
     */
    public void setStalled() {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#isStalled()
     */
    public boolean isStalled() {
        return false;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#unsetStalled()
     */
    public void unsetStalled() {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartCursorsCount()
     */
    public int getStartCursorsCount() {
        // Zero keeps loops over getStartCursorAt from running, so getStartCursorAt is never
        // reached in an index loop.
        return 0;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartCursorAt(int)
     */
    public ITransactionElement getStartCursorAt(int index) {
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartCursorsIterator()
     */
    public Iterator getStartCursorsIterator() {
        // Returns null rather than an empty iterator; callers must check before calling hasNext.
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#get(java.lang.String)
     */
    public Object get(String componentName) {
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#put(java.lang.String, java.lang.Object)
     */
    public Object put(String propertyName, Object value) {
        // Nothing is stored, so a following get with the same name still returns null.
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getComponentName()
     */
    public String getComponentName() {
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getWallClockFinishTime()
     */
    public long getWallClockFinishTime() {
        return 0;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#addParameterCallbacks(java.util.Map)
     */
    public void addParameterCallbacks(Map activeCallbacks) {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getParameterCallbacks(java.util.Map)
     */
    public Map getParameterCallbacks(Map activeCallbacks) {
        // Returns null even when a map is passed in; the argument is neither read nor changed.
        return null;
    }

    public boolean isNotTop() {
        return false;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#setParameterCallback(com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback)
     */
    public void setParameterCallback(IInvocationDataParameterCallback  parameterCallback) {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#markStartTransaction()
     */
    public void markStartTransaction() {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#hasFrontBoundary()
     */
    public boolean hasFrontBoundary() {
        // False here means callers skip any front-boundary handling for this element.
        return false;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getLastFrontendCursor()
     */
    public ITransactionElement getLastFrontendCursor() {
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#setLastFrontendCursor(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
     */
    public void setLastFrontendCursor(ITransactionElement cursor) {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#setStartInstancePositionAt(int, int)
     */
    public void setStartInstancePositionAt(int startInstancePosition, int index) {
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStartInstancePositionAt(int)
     */
    public int getStartInstancePositionAt(int index) {
        // Paired with the setter below, which ignores its arguments, so every index returns 0.
        return 0;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getTransactionInstanceList()
     */
    public List getTransactionInstanceList() {
        // Null rather than an empty list, so a caller must check before iterating or asking for
        // its size.
        return null;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#isTransactionAborted()
     */
    public boolean isTransactionAborted() {
        // Returns true, since this element stands in for an aborted transaction.
        return true;
    }

    /**
     * get reference to the singleton instance
     * @return singleton instance
     */
    public static IStackElement getInstance(){
        // Returns the same object as kInstance, so callers may compare by reference.
        return kInstance;
    }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#getTransactionCollectionStatus()
	 */
	public TransactionCollectStatus getTransactionCollectionStatus() {
		// Null because setTransactionCollectStatus stores nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#setTransactionCollectStatus(com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus)
	 */
	public void setTransactionCollectStatus(
		TransactionCollectStatus transactionCollectStatus) {
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#getStartTransactionElement()
	 */
	public ITransactionElement getStartTransactionElement() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#setStartTransactionElement(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
	 */
	public void setStartTransactionElement(
		ITransactionElement transactionElement) {
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#getStallPoint()
	 */
	public IStallPoint getStallPoint() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#addAppMapSocketCursor(com.dorratra.introscope.agent.trace.cas.ITransactionElement)
	 */
	public void addAppMapSocketCursor(ITransactionElement socCursor) {
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#getAppMapSocketCursors()
	 */
	public Iterator getAppMapSocketCursors() {
		// Null rather than an empty iterator, like getStartCursorsIterator.
		return null;
	}
    
    /**
     * Ignores the key; no cross-correlation is tracked.
     */
    public void notifyStackElementOfNewCrossCorrelation( Object key ){};

	public boolean isFinished() {
		// Stays false even after setFinished(true), because the setter stores nothing.
		return false;
	}

	public void setFinished(boolean finished) {
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.IStackElement#setMarkedForDiscoveryTrace(boolean)
	 */
	public void setMarkedForDiscoveryTrace( boolean discoveryTracerPresent ) {
	}

	public boolean isMarkedForDiscoveryTrace() {
		// Always false because setMarkedForDiscoveryTrace keeps nothing.
		return false;
	}

}
