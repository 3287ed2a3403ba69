/*
 * Forwards blame-stack calls to an ordered, growable array of IBlameStack delegates, so several
 * stacks see the same pushes, pops and boundaries. Mutating calls reach every delegate in
 * insertion order. Queries combine the delegates' answers: a snapshot comes from the default
 * delegate alone, emptiness is the AND of all delegates, boolean checks stop at the first true,
 * and backend data or snapshots take the first non-empty one. A few app-map and propagate-flag
 * calls reach only delegates that implement the needed interface. The class also holds a sampling
 * skip flag that reinitialize resets.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

public final class CompoundBlameStack implements IBoundaryBlameStack, IBlameStack, IAppMapStack, ISamplingStack
{
  /**
   * The only delegate asked for snapshots. The one-argument constructor also adds it as the first
   * delegate; the no-argument constructor leaves it null until setDefaultDelegate is called.
   */
  private IBlameStack fDefaultBlameStack;
  private IBlameStack[] fDelegates;
  /**
   * Number of live delegates; slots at or beyond this index are null.
   */
  private int fDelegateIndex;
  /**
   * Growth step for the array; adding a fourth delegate grows it from 3 to 6 slots.
   */
  private static final int kDelegateChunkSize = 3;

  public CompoundBlameStack(IBlameStack defaultBlameStack)
  {
    // Calling this() first runs reinitialize, so the array exists before addDelegate.
    this();
    setDefaultDelegate(defaultBlameStack);
    addDelegate(fDefaultBlameStack);
  }

  public CompoundBlameStack() {
    reinitialize();
  }

  /**
   * Nulls the existing slots, then swaps in a fresh three-slot array, dropping any grown capacity.
   * The default delegate reference survives but is not added back to the array.
   */
  public void reinitialize() {
    clearDelegates();

    fDelegates = new IBlameStack[kDelegateChunkSize];

    fSamplingkSkipFlag = false;
  }

  public void addDelegate(IBlameStack delegate) {
    // Grows only when the array is full, copying the existing delegates so their order is kept.
    if (fDelegateIndex == fDelegates.length) {
      int oldSize = fDelegates.length;
      int newSize = oldSize + kDelegateChunkSize;

      IBlameStack[] newDelegatesArray = new IBlameStack[newSize];
      System.arraycopy(fDelegates, 0, newDelegatesArray, 0, oldSize);
      fDelegates = newDelegatesArray;
    }

    fDelegates[(fDelegateIndex++)] = delegate;
  }

  /**
   * Clears the slots so dropped delegates are no longer referenced; the array's capacity is
   * unchanged.
   */
  public void clearDelegates()
  {
    for (int i = 0; i < fDelegateIndex; ++i)
    {
      fDelegates[i] = null;
    }

    fDelegateIndex = 0;
  }

  public void setDefaultDelegate(IBlameStack defaultBlameStack) {
    fDefaultBlameStack = defaultBlameStack;
  }

  /**
   * The index must be below the live count. Replacing slot 0 does not change fDefaultBlameStack.
   */
  public void setDelegateAt(int index, IBlameStack newDelegate) {
    Assertion.wilyAssert(index < fDelegateIndex);
    fDelegates[index] = newDelegate;
  }

  public void IBlameStack_addComponent(String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].IBlameStack_addComponent(component);
  }

  public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].IBlameStack_addComponent(component, paramName, paramValue);
  }

  public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].IBlameStack_addComponent(component, callback);
  }

  public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].IBlameStack_addExtraParameter(paramName, paramValue);
  }

  public void IBlameStack_removeComponent(String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].IBlameStack_removeComponent(component);
  }

  public BlameStackSnapshot IBlameStack_getSnapshot(String component)
  {
    return fDefaultBlameStack.IBlameStack_getSnapshot(component);
  }

  /**
   * True only if every delegate is empty; with no delegates it stays true.
   */
  public boolean IBlameStack_isEmpty()
  {
    boolean result = true;

    for (int i = 0; i < fDelegateIndex; ++i)
      result &= fDelegates[i].IBlameStack_isEmpty();
    return result;
  }

  public void IBlameStack_tearDown()
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].IBlameStack_tearDown();
  }

  public void setEndBoundary(String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].setEndBoundary(component);
  }

  public void setFrontBoundary(String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].setFrontBoundary(component);
  }

  public boolean hasFrontBoundary()
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      if (fDelegates[i].hasFrontBoundary()) return true;
    return false;
  }

  public boolean noteBoundaryError()
  {
    boolean result = false;
    // No short-circuit, so each delegate records the error; the result is true if any delegate
    // returned true.
    for (int i = 0; i < fDelegateIndex; ++i) {
      boolean delegateResult = fDelegates[i].noteBoundaryError();
      result |= delegateResult;
    }
    return result;
  }

  public String[] getDefaultBackendData()
  {
    String[] result = null;

    // Stops at the first delegate that returns non-null data.
    for (int i = 0; (result == null) && (i < fDelegateIndex); ++i)
    {
      result = fDelegates[i].getDefaultBackendData();
    }return result;
  }

  public void setDefaultBackendComponent(String componentToReplace, String backendComponent)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].setDefaultBackendComponent(componentToReplace, backendComponent);
  }

  public BlameStackSnapshot getDefaultBackendSnapshot()
  {
    BlameStackSnapshot result = BlameStackSnapshot.kEmptyBlameStackSnapshot;

    // The loop compares by identity with the shared empty snapshot and stops at the first other
    // result.
    for (int i = 0; (result == BlameStackSnapshot.kEmptyBlameStackSnapshot) && (i < fDelegateIndex); ++i)
    {
      result = fDelegates[i].getDefaultBackendSnapshot();
    }return result;
  }

  public void addRootParameter(String key, String value)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].addRootParameter(key, value);
  }

  public void endBoundaryPopped(String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].endBoundaryPopped(component);
  }

  public void frontBoundaryPopped(String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].frontBoundaryPopped(component);
  }

  public void addMapComponent(IStackType type, String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].addMapComponent(type, component);
  }

  public void addMapComponent(IStackType type, String component, String paramName, String paramVal)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].addMapComponent(type, component, paramName, paramVal);
  }

  /**
   * This callback variant reaches only delegates that implement IAppMapStack.
   */
  public void removeMapComponent(IStackType type, String component, IComponentParameterCallback endCallback)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
    {
      if ((fDelegates[i] instanceof IAppMapStack))
        ((IAppMapStack)fDelegates[i]).removeMapComponent(type, component, endCallback);
    }
  }

  public void popMapComponent(IStackType type, String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].popMapComponent(type, component);
  }

  public boolean peekLastMapComponentWasMe(IStackType type, String component)
  {
    boolean result = false;
    for (int i = 0; i < fDelegateIndex; ++i)
    {
      if ((fDelegates[i] instanceof IAppMapStack)) {
        result |= ((IAppMapStack)fDelegates[i]).peekLastMapComponentWasMe(type, component);
        // Returns as soon as one app-map delegate reports true.
        if (result) return result;
      }
    }
    return result;
  }

  public void removeMapComponent(IStackType type, String component)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].removeMapComponent(type, component);
  }

  public boolean getHeadFilteringStatus()
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      if (fDelegates[i].getHeadFilteringStatus()) return true;
    return false;
  }

  public boolean shouldCurrentTraceBePropagated()
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      if (fDelegates[i].shouldCurrentTraceBePropagated()) return true;
    return false;
  }

  public void addMapComponent(IStackType type, String component, HashMap<String, String> params)
  {
    for (int i = 0; i < fDelegateIndex; ++i)
      fDelegates[i].addMapComponent(type, component, params);
  }

  public void setComponentMetricPropagateFlag(String component, int flag)
  {
    for (int i = 0; i < fDelegateIndex; ++i) {
      // Only delegates that implement IBoundaryBlameStack receive the flag.
      if ((fDelegates[i] instanceof IBoundaryBlameStack))
        ((IBoundaryBlameStack)fDelegates[i]).setComponentMetricPropagateFlag(component, flag);
    }
  }

  public String toString()
  {
    // Starts with a space, then appends each delegate's text after one more space.
    String res = " ";
    for (int i=0; i<fDelegateIndex; i++) 
      res += " " + fDelegates[i].toString(); 
    return res;
  }
  
/*-----------------------------------------------------------------------
 * Sampling 
 * 
 * getSetSamplingSkipFlag() and setSetSamplingSkipFlag() hold the
 * sampling skip flag. The implementation only requires a boolean flag. 
 * 
 * This value is initialized in reinitialize() to false. 
 * ----------------------------------------------------------------------*/	
  private boolean fSamplingkSkipFlag = false; 
  
  /**
   * Stored here only; the flag is not passed to the delegates.
   */
  public boolean getSetSamplingSkipFlag(){
		return fSamplingkSkipFlag;
	}
	public void setSetSamplingSkipFlag(boolean flag) {
		fSamplingkSkipFlag=flag;		
	}
	
	
	/**
	 * The direct app-map methods do nothing here and are not forwarded to the delegates.
	 */
	public void directAddMapComponent(String component, HashMap parameters) {
	}
	public void directRemoveMapComponent(String component, IComponentParameterCallback callback, IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError) {
	}
	public void directAddMapComponent(String component, HashMap parameters, IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError) {
	}
	public void directRemoveMapComponent(String component, IComponentParameterCallback callback) {
	}
	
}
