/*
 * Wraps another IBlameStack and collapses repeated adds of the same component into a counter, so
 * the delegate sees one add and one remove for a run of identical nested components. Each add call
 * goes through push, which either raises the count on the top local element or pushes a new
 * element; only in the second case is the add forwarded. Each remove lowers the top element's
 * count and is forwarded only when that count reaches zero. All boundary, snapshot, map and
 * default-backend calls pass straight through to the delegate, so the local array only tracks
 * component depth.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

/**
 * The local stack and the delegate stay in step only while every add is matched by one remove; the
 * name given to remove is never compared with the top element.
 */
public final class DuplicateHandlingBlameStack implements IBoundaryBlameStack, IBlameStack
{
    /**
     * Number of live elements in fComponentStack; slots at or above this index are ignored.
     */
    private int fComponentStackSize;
    /**
     * Growable array used as a stack with its top at fComponentStackSize-1; it starts with 50
     * slots and doubles when full.
     */
    private DuplicateHandlingStackElement[] fComponentStack;
    private final IBlameStack fDelegate;
    
    public DuplicateHandlingBlameStack(IBlameStack delegate)
    {
        super();
        fComponentStackSize = 0;
        Assertion.wilyAssert(false);
        fComponentStack = new DuplicateHandlingStackElement[50];
        
        fDelegate = delegate;
        return;
    }

    private IBlameStack getDelegate()
    {
        return fDelegate;
    }
    
    /**
     * Example: adding "A", "A", then "B" forwards only the first "A" and the "B"; the second "A"
     * just raises the top element's count to 2.
     */
    @Override
    public void IBlameStack_addComponent(String componentName)
    {
        if (this.push(componentName))
        {
            this.getDelegate().IBlameStack_addComponent(componentName);
        }
        return;
    }
    
    @Override
    public void IBlameStack_addComponent(String componentName, String paramName, String paramValue)
    {
        if (this.push(componentName))
        {
            this.getDelegate().IBlameStack_addComponent(componentName, paramName, paramValue);
        }
        return;
    }
    
    @Override
    public void IBlameStack_addComponent(String componentName, IComponentParameterCallback parameterCallback)
    {
        if (this.push(componentName))
        {
            this.getDelegate().IBlameStack_addComponent(componentName, parameterCallback);
        }
        return;
    }
    
    /**
     * Extra parameters are always forwarded, even after a duplicate add was absorbed, so they land
     * on whatever component the delegate currently has on top.
     */
    @Override
    public void IBlameStack_addExtraParameter(String name, String value)
    {
        this.getDelegate().IBlameStack_addExtraParameter(name, value);
        return;
    }
    
    /**
     * Continuing the example: the first remove pops "B" and is forwarded, the second lowers "A"
     * from 2 to 1 and is absorbed, the third pops "A" and is forwarded. On an empty local stack
     * nothing happens and nothing is forwarded.
     */
    @Override
    public void IBlameStack_removeComponent(String componentName)
    {
        Assertion.wilyAssert(false);
        
        if (this.componentStackIsNotEmpty())
        {
            Assertion.wilyAssert(false);
            
            // checkRemoveDuplicate has already lowered the count; false means it reached zero, so
            // the element is dropped and the remove forwarded.
            if (!fComponentStack[fComponentStackSize-1].checkRemoveDuplicate()) {
                Assertion.wilyAssert(false);
                
                fComponentStackSize -= 1;
                getDelegate().IBlameStack_removeComponent(componentName);
            }
        }
        return;
    }

    private boolean componentStackIsNotEmpty()
    {
        return (fComponentStackSize != 0);
    }
    
    @Override
    public BlameStackSnapshot IBlameStack_getSnapshot(String name)
    {
        return this.getDelegate().IBlameStack_getSnapshot(name);
    }
    
    @Override
    public boolean IBlameStack_isEmpty()
    {
        return this.getDelegate().IBlameStack_isEmpty();
    }
    
    /**
     * Only the size is reset, so the next push starts again at the bottom; the array and its grown
     * capacity are kept.
     */
    @Override
    public void IBlameStack_tearDown()
    {
        this.getDelegate().IBlameStack_tearDown();
        fComponentStackSize = 0;
        return;
    }
    
    public void setEndBoundary(String endBoundary)
    {
        fDelegate.setEndBoundary(endBoundary);
    }
    
    public void setFrontBoundary(String frontBoundary)
    {
        fDelegate.setFrontBoundary(frontBoundary);
    }
    
    public boolean hasFrontBoundary()
    {
        return fDelegate.hasFrontBoundary();
    }
    
    public boolean noteBoundaryError()
    {
        return fDelegate.noteBoundaryError();
    }
    
    /**
     * Returns true when a new element was pushed and the caller must forward the add, false when
     * the name matched the top and only its count rose. Only the top is compared, so adding "A",
     * "B", "A" yields three elements.
     */
    private boolean push(String componentName)
    {
        boolean handledDuplicate = false;
        
        if (this.componentStackIsNotEmpty())
        {
            DuplicateHandlingStackElement dhse = fComponentStack[fComponentStackSize-1];
            handledDuplicate = dhse.checkDuplicate(componentName);
        }
        
        if (!handledDuplicate)
        {
            // Grows before writing so that index fComponentStackSize is always inside the array.
            if (fComponentStackSize == fComponentStack.length)
            {
                fComponentStack = this.resize(fComponentStack);
            }
            
            fComponentStack[fComponentStackSize] = new DuplicateHandlingStackElement(componentName);
            fComponentStackSize += 1;
        }
        return !handledDuplicate;
    }
    
    /**
     * Returns a new array twice the current length with every existing slot copied; the caller
     * stores it back into the field.
     */
    private DuplicateHandlingStackElement[] resize(DuplicateHandlingStackElement[] componentStack)
    {
        int newSize = fComponentStack.length * 2;
        DuplicateHandlingStackElement[] newStack = new DuplicateHandlingStackElement[newSize];
        System.arraycopy(this.fComponentStack, 0, newStack, 0, this.fComponentStack.length);
        return newStack;
    }
    
    @Override
    public String toString()
    {
        return "[DuplicateHandlingBlameStack: delgate=" + this.fDelegate + "]";
    }
    
    public IBlameStack debug_getDelegate()
    {
        return this.getDelegate();
    }

    /**
     * One stack entry: a component name and how many consecutive adds of that name it stands for,
     * starting at 1.
     */
    private static final class DuplicateHandlingStackElement
    {
        public String fComponent;
        public int fCount;
        
        public DuplicateHandlingStackElement(String component)
        {
            super();
            
            this.setNewComponent(component);
            return;
        }
        
        /**
         * Matching uses String.equals on the stored name, so that name must not be null; on a
         * match the count rises by one.
         */
        final boolean checkDuplicate(String component) 
        { 
            if (this.getComponent().equals(component))
            {
                fCount += 1;
                return true;
            }
            else
            {
                return false;
            }
        }
        /**
         * Lowers the count first, then reports whether any adds remain; a count of 1 becomes 0 and
         * gives false.
         */
        final boolean checkRemoveDuplicate() 
        { 
            fCount -= 1;
            return (fCount > 0);
        }
        final void setNewComponent(String component) { fComponent = component; fCount = 1; }
        final String getComponent() { return fComponent; }
        final boolean hasDuplicate() { return (fCount > 1); }
    }

    public String[] getDefaultBackendData()
    {
        return fDelegate.getDefaultBackendData();
    }

    public void setDefaultBackendComponent(String pNewComponent, String pCallingComponent)
    {
        fDelegate.setDefaultBackendComponent(pNewComponent, pCallingComponent);
    }

    public BlameStackSnapshot getDefaultBackendSnapshot()
    {
        return fDelegate.getDefaultBackendSnapshot();
    }

    public void addRootParameter(String key, String value)
    {
        fDelegate.addRootParameter(key, value);
    }

    public void endBoundaryPopped(String calledComponent)
    {
        fDelegate.endBoundaryPopped(calledComponent);
    }
    
    public void frontBoundaryPopped(String callerComponent)
    {
        fDelegate.frontBoundaryPopped(callerComponent);
    }

    public void addMapComponent(IStackType type, String componentName){
        fDelegate.addMapComponent(type, componentName);
    }

    public void removeMapComponent(IStackType type, String componentName){
        fDelegate.removeMapComponent(type, componentName);
    }

    public void popMapComponent(IStackType type,String componentName){
    }

    public boolean getHeadFilteringStatus(){
        return fDelegate.getHeadFilteringStatus();
    }

    public boolean shouldCurrentTraceBePropagated()
    {
        return fDelegate.shouldCurrentTraceBePropagated();
    }

    public void addMapComponent(IStackType type,String componentName,String key,String value){
        fDelegate.addMapComponent(type, componentName, key, value);
    }

    public void addMapComponent(IStackType type,String componentName,HashMap<String, String> pParamMap){
        fDelegate.addMapComponent(type, componentName, pParamMap);
    }

    /**
     * Forwarded only when the delegate also implements IBoundaryBlameStack; otherwise the call has
     * no effect.
     */
    public void setComponentMetricPropagateFlag(String pMateComponentName, int pCount)
    {
        if (fDelegate instanceof IBoundaryBlameStack)
        {
            ((IBoundaryBlameStack)fDelegate).setComponentMetricPropagateFlag(pMateComponentName, pCount);
        }
    }
}
