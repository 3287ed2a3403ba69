/*
 * A stateless IStackElement that stands for the start of a transaction. Its setters ignore their
 * arguments, and its getters return null, 0 or false. Because it holds no fields, the single
 * kInstance object can be shared by every caller.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stack element standing for the start of a transaction. It is a shared singleton
 * whose operations do nothing and whose getters return empty values.
 */
public class StartTransactionStackElement implements IStackElement 
{
	/**
	 * The shared instance that getInstance returns.
	 */
	public static final IStackElement kInstance= new StartTransactionStackElement();

	public void setNotTop(boolean notTop) {}
	
	/**
	 * Returns null, so there is no element above this one.
	 */
	public IStackElement getParent() {
		return null;
	}
	public ITransactionElement getCursor(){
		return null;
	}
	public void setCursor(ITransactionElement cur) {
	}
	public boolean hasInvocationThrownException() {
		return false;
	}
	public Runnable getMyThread()
	{
		return null;
	}
    /**
     * All wall-clock values here, including the finish time, are 0, so the elapsed time reported
     * is also 0.
     */
    public long getWallClockElapsedTime()
    {
        return 0;
    }
    public long getWallClockStartTime()
    {
        return 0;
    }

	public void setStalled()  {
	}
	
	/**
	 * Always false, whatever setStalled or unsetStalled were asked to do, which is consistent with
	 * getStallPoint returning null.
	 */
	public boolean isStalled()  {
		return false;
	}
	
	public void unsetStalled()  {
	}
	
	
	public int getStartCursorsCount() {
		return 0;
	}

	public ITransactionElement getStartCursorAt(int n) {
		return null;
	}

	/**
	 * Returns null rather than an empty iterator, so callers must check for null before iterating.
	 */
	public Iterator getStartCursorsIterator(){
		return null;
	}	

	/**
	 * Nothing put here is kept, so get returns null for every key.
	 */
	public Object get(String s) {
		return null;
	}
	
	public Object put(String s, Object obj) {
		return null;
	}
    public String getComponentName() {
        return null;
    }
	public long getWallClockFinishTime(){
		return 0;
	}
    public void addParameterCallbacks(Map pc)
    {	
    }
    public Map getParameterCallbacks(Map pc)
    {	
       return null;
    }

    /**
     * Always false for top of stack
     */
	public boolean isNotTop(){
		return false;
	}

	public void setParameterCallback(IInvocationDataParameterCallback cb) {
	}
	
	public void markStartTransaction(){
	}

	public boolean hasFrontBoundary()
	{
		return false;
	}
	
	public ITransactionElement getLastFrontendCursor(){
		return null;
	}
	public void setLastFrontendCursor(ITransactionElement cur){
	}

	public void setStartInstancePositionAt(int ps, int index){
	}

	public int getStartInstancePositionAt(int index){
		return 0;
	}

	/**
	 * Returns null rather than an empty list.
	 */
	public List getTransactionInstanceList(){
		return null;
	}
    
    public boolean isTransactionAborted()
    {
        return false;
    }

    public static IStackElement getInstance() {
        return kInstance;
    }
    public TransactionCollectStatus getTransactionCollectionStatus()
    {
        return null;
    }
    public void setTransactionCollectStatus(TransactionCollectStatus status)
    {
    }
    public ITransactionElement getStartTransactionElement() 
    {
        return null;
    }
    public void setStartTransactionElement(ITransactionElement elem)
    {
    }
    /**
     * We don't support stall points, since we can't be stalled.
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStallPoint()
     */
    public IStallPoint getStallPoint() {
        return null;
    }
    
    public void addAppMapSocketCursor(ITransactionElement cursorElement)
    {
    }
    
    /**
     * Returns null rather than an empty iterator, and addAppMapSocketCursor stores nothing.
     */
    public Iterator getAppMapSocketCursors()
    {
    	return null;
    }
    public void notifyStackElementOfNewCrossCorrelation(Object parameter)
	{
		//	we do nothing
	}
	public void setFinished(boolean b) {
	}
	
	/**
	 * Stays false even after setFinished(true).
	 */
	public boolean isFinished() {
		return false;
	}

	public void setMarkedForDiscoveryTrace(boolean discoveryFlag) {
	}
	/**
	 * Stays false whatever setMarkedForDiscoveryTrace was given.
	 */
	public boolean isMarkedForDiscoveryTrace() {
		return false;
	}

}
