/*
 * Declares what the tracing code needs from one element of a trace stack. Each element links to
 * its parent and holds a current transaction-element cursor plus an indexed list of start cursors
 * with a matching start-instance position per index. It records wall-clock start, finish and
 * elapsed times and the component name. It carries stalled, finished, aborted and discovery-trace
 * flags, named properties, parameter callbacks, app-map socket cursors, a stall point and a
 * collect status for the transaction trace.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Interface IStackElement.
 * 
 */
public interface IStackElement {
    /**
     * Gets the parent.
     * 
     * @return the parent
     */
    public IStackElement getParent();

    /**
     * Gets the cursor.
     * 
     * @return the cursor
     */
    public ITransactionElement getCursor();

    /**
     * Sets the cursor.
     * 
     * @param cursor the cursor
     */
    public void setCursor(ITransactionElement cursor);

    /**
     * Checks for invocation thrown exception.
     * 
     * @return true, if successful
     */
    public boolean hasInvocationThrownException();

    /**
     * Gets the my thread.
     * 
     * @return the my thread
     */
    public Runnable getMyThread();

    public long getWallClockElapsedTime();

    public long getWallClockStartTime();

    public void setStalled();

    public boolean isStalled();

    public void unsetStalled();

    /**
     * Read together with getStartCursorAt and
     * setStartInstancePositionAt/getStartInstancePositionAt, which take an int index into the
     * start-cursor list.
     */
    public int getStartCursorsCount();

    public ITransactionElement getStartCursorAt(int i);

    public Iterator<ITransactionElement> getStartCursorsIterator();

    /**
     * Untyped property bag; callers must cast the returned Object and agree on the key strings.
     */
    public Object get(String propertyName);

    public Object put(String propertyName, Object propertyValue);

    public String getComponentName();

    public long getWallClockFinishTime();

    public void addParameterCallbacks(Map<String, String> parameterCallbacks);

    /**
     * Takes a map from the caller and returns a map; whether the argument is filled in or a new
     * map is returned is left to the implementation.
     */
    public Map<String, Object> getParameterCallbacks(Map<String, Object> existingParameterCallbacks);

    public void setParameterCallback(IInvocationDataParameterCallback callback);

    public void markStartTransaction();

    public boolean hasFrontBoundary();

    public ITransactionElement getLastFrontendCursor();

    public ITransactionElement getStartTransactionElement();

    public void setStartTransactionElement(ITransactionElement element);

    public void setLastFrontendCursor(ITransactionElement cursor);

    public void setStartInstancePositionAt(int index, int position);

    public int getStartInstancePositionAt(int index);
    
    public List<ITransactionInstance> getTransactionInstanceList();

    public boolean isTransactionAborted();

    public TransactionCollectStatus getTransactionCollectionStatus();
  
    public void setTransactionCollectStatus(TransactionCollectStatus collectionStatus);
    
    public IStallPoint getStallPoint();

    public void addAppMapSocketCursor(ITransactionElement socketStartElement);

    /**
     * Returns a raw Iterator, so callers cast each item, presumably to the ITransactionElement
     * passed to addAppMapSocketCursor.
     */
    public Iterator getAppMapSocketCursors();

    /**
     * Takes a plain Object; the sender and the implementation must agree on its runtime type.
     */
    public void notifyStackElementOfNewCrossCorrelation(Object info);
    
    public void setFinished(boolean finished);

    public boolean isFinished();

    public void setMarkedForDiscoveryTrace(boolean truth);

    public boolean isMarkedForDiscoveryTrace();
    
}
