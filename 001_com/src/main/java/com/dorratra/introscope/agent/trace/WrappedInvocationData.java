/*
 * Adapts an InvocationData to IStackElement so that it can sit in a chain of stack elements.
 * Nearly every method forwards to the wrapped InvocationData, so reads and writes made through the
 * wrapper land on that shared object and are seen by anyone else holding it. The parent link is
 * kept only in the wrapper. The finished flag is not kept at all: isFinished answers false and
 * setFinished discards its argument.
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
 * A wrapper that exposes an InvocationData as an IStackElement,
 * delegating to the wrapped data and keeping its own parent element.
 */
public final class WrappedInvocationData implements IStackElement {
  /**
   * This is set once by the constructor and never checked for null. With a null delegate, every
   * forwarding call throws NullPointerException when it runs.
   */
  private final InvocationData fData;
  /**
   * The parent is held by the wrapper, not by the InvocationData, so two wrappers around the same
   * data can have different parents. It stays null until setParent is called.
   */
  private IStackElement fParent;

  public WrappedInvocationData(InvocationData delegate) {
    fData = delegate;
  }

  /**
   * This returns the exact instance given to the constructor, so callers can use the delegate
   * directly instead of going through the forwarding methods.
   */
  public InvocationData getInvocationData() { return fData; }

  public void addAppMapSocketCursor(ITransactionElement element) { fData.addAppMapSocketCursor(element); }
  public void addParameterCallbacks(Map callbackList) { fData.addParameterCallbacks(callbackList); }
  public Object get(String key) { return fData.get(key); }
  public Iterator getAppMapSocketCursors() { return fData.getAppMapSocketCursors(); }

  public String getComponentName() { return fData.getComponentName(); }
  public ITransactionElement getCursor() { return fData.getCursor(); }
  public ITransactionElement getLastFrontendCursor() { return fData.getLastFrontendCursor(); }
  public Runnable getMyThread() { return fData.getMyThread(); }
  public Map getParameterCallbacks( Map parameterCallbackAttributeCache ) { return fData.getParameterCallbacks(parameterCallbackAttributeCache); }

  /**
   * Unlike the methods around it, this does not forward; it reads the wrapper's own field.
   */
  public IStackElement getParent() { return fParent; }
  public void setParent(IStackElement parent) { fParent = parent; }

  public IStallPoint getStallPoint() { return fData.getStallPoint(); }
  public ITransactionElement getStartCursorAt(int i) { return fData.getStartCursorAt(i); }
  public int getStartCursorsCount() { return fData.getStartCursorsCount(); }
  public Iterator<ITransactionElement> getStartCursorsIterator() { return fData.getStartCursorsIterator(); }
  public int getStartInstancePositionAt(int tracerIndex) { return fData.getStartInstancePositionAt(tracerIndex); }

  public ITransactionElement getStartTransactionElement() { return fData.getStartTransactionElement(); }
  public TransactionCollectStatus getTransactionCollectionStatus() { return fData.getTransactionCollectionStatus(); }
  public List<ITransactionInstance> getTransactionInstanceList() { return fData.getTransactionInstanceList(); }
  public long getWallClockElapsedTime() { return fData.getWallClockElapsedTime(); }
  public long getWallClockFinishTime() { return fData.getWallClockFinishTime(); }
  public long getWallClockStartTime() { return fData.getWallClockStartTime(); }

  public boolean hasFrontBoundary() { return fData.hasFrontBoundary(); }
  public boolean hasInvocationThrownException() { return fData.hasInvocationThrownException(); }
  public boolean isStalled() { return fData.isStalled(); }
  public boolean isTransactionAborted() { return fData.isTransactionAborted(); } 
  
  public void markStartTransaction() { fData.markStartTransaction(); }

  public void notifyStackElementOfNewCrossCorrelation(Object crossCorrelationTag) { fData.notifyStackElementOfNewCrossCorrelation(crossCorrelationTag);  }

  /**
   * put and get share the delegate's key-value store. A value put under a key through one wrapper
   * is returned by get on any other wrapper of the same data, and the result is whatever the
   * delegate's put returns.
   */
  public Object put(String key, Object value) { return fData.put(key, value); }

  public void setCursor(ITransactionElement element) { fData.setCursor(element); }
  public void setLastFrontendCursor(ITransactionElement element) { fData.setLastFrontendCursor(element); }
  public void setParameterCallback(IInvocationDataParameterCallback callback) { fData.setParameterCallback(callback); }
  public void setStalled() { fData.setStalled(); }
  /**
   * The arguments keep the delegate's order, position first and tracer index second. The read
   * side, getStartInstancePositionAt, takes the tracer index alone.
   */
  public void setStartInstancePositionAt(int startInstancePosition, int tracerIndex) { 
     fData.setStartInstancePositionAt(startInstancePosition, tracerIndex);
   }
  public void setStartTransactionElement(ITransactionElement element) { fData.setStartTransactionElement(element); }
  public void setTransactionCollectStatus(TransactionCollectStatus status) {  fData.setTransactionCollectStatus(status); }
  public void unsetStalled() {  fData.unsetStalled(); }
  
  /**
   * This is not forwarded. It answers false whatever the delegate's state and whatever was passed
   * to setFinished.
   */
  public boolean isFinished() {
	    return false;
	  }
	  public void setFinished(boolean finished) {
	  }
	  /**
	   * Unlike the finished flag, the discovery-trace mark is stored on the delegate, so it
	   * survives and is shared.
	   */
	  public void setMarkedForDiscoveryTrace(boolean discoveryTrace) { 
		  fData.setMarkedForDiscoveryTrace(discoveryTrace);
	  }
	  public boolean isMarkedForDiscoveryTrace() { 
		  return fData.isMarkedForDiscoveryTrace();
	  }
  
}
