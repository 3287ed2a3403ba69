/*
 * No-op IBlameStack shared as a single instance through getInstance: every add, remove, boundary
 * and map call ignores its arguments, and every query returns a fixed answer. Snapshots are always
 * the shared empty snapshot, isEmpty is always true, each boolean query is false, and
 * getDefaultBackendData and toString return null. It holds no fields of its own, so the one
 * instance carries nothing from one caller to the next.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.HashMap;

public final class NullBlameStack implements IBlameStack
{
    /**
     * Created when the class loads; getInstance hands out this same object on every call.
     */
    private static final NullBlameStack sInstance = new NullBlameStack();

    public static NullBlameStack getInstance()
    {
        return sInstance;
    }
    
    @Override
    public void IBlameStack_addComponent(String componentName)
    {
        return;
    }

    @Override
    public void IBlameStack_addComponent(String componentName, String paramName, String paramValue)
    {
        return;
    }

    @Override
    public void IBlameStack_addComponent(String componentName, IComponentParameterCallback parameterCallback)
    {
        return;
    }

    @Override
    public void IBlameStack_addExtraParameter(String name, String value)
    {
        return;
    }
    
    @Override
    public void IBlameStack_removeComponent(String componentName)
    {
        return;
    }
    
    @Override
    public BlameStackSnapshot IBlameStack_getSnapshot(String name)
    {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }
    
    @Override
    public boolean IBlameStack_isEmpty()
    {
        // Always true, consistent with the empty snapshot returned for any name.
        return true;
    }
    
    @Override
    public void IBlameStack_tearDown()
    {
        return;
    }
    
    public void setEndBoundary(String endBoundary)
    {
    }
    
    public void setFrontBoundary(String frontBoundary)
    {
    }
    
    public boolean hasFrontBoundary()
    {
        return false;
    }

    public boolean noteBoundaryError()
    {
        return false;
    }
    
    public String[] getDefaultBackendData()
    {
        // Callers get null rather than an array, so code that indexes the result with
        // kDefaultBackendComponentNameIndex must check for null first.
        return null;
    }

    public void setDefaultBackendComponent(String pParmName,String pParmValue)
    {
    }

    public BlameStackSnapshot getDefaultBackendSnapshot()
    {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public void addRootParameter(String pKey,String pVal)
    {
    }

    public void endBoundaryPopped(String calledComponent)
    {
    }
    
    public void frontBoundaryPopped(String callerComponent)
    {
    }

    public void addMapComponent(IStackType type,String componentName)
    {
    }
    public void removeMapComponent(IStackType type,String componentName)
    {
    }
    public boolean getHeadFilteringStatus(){
        return false;
    }
    public boolean shouldCurrentTraceBePropagated()
    {
        return false;
    }

    public void addMapComponent(IStackType type, String componentName, String key, String value)
    {
    }
    public void addMapComponent(IStackType type, String componentName, HashMap pParamMap)
    {
    }
    public String toString()
    {
        // Returns null instead of a description, the same as getDefaultBackendData.
        return null;
    }

    public void popMapComponent(IStackType stackType, String component) {
    }

}
