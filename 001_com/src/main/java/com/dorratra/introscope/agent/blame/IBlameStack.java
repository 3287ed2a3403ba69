/*
 * Contract for a stack of blamed components: components are added, optionally with parameters, and
 * removed in nested order, while the stack can be snapshotted, bounded by front and end
 * boundaries, and fed map components and a default backend. NullBlameStack implements it as a
 * no-op and DuplicateHandlingBlameStack as a wrapper that forwards to another implementation.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.HashMap;

public interface IBlameStack
{
    /**
     * The two index constants are 0 and 1, and the size constant 2 covers exactly those two slots.
     */
    public static final int kDefaultBackendComponentNameIndex = 0;
    public static final int kDefaultBackendNameIndex = 1;
    public static final int kDefaultBackendDataArraySize = 2;

    public void IBlameStack_addComponent(String componentName);

    public void IBlameStack_addComponent(String componentName, String paramName, String paramValue);

    public void IBlameStack_addComponent(String componentName, IComponentParameterCallback parameterCallback);

    public void IBlameStack_addExtraParameter(String name, String value);
    
    public void IBlameStack_removeComponent(String componentName);
    
    public BlameStackSnapshot IBlameStack_getSnapshot(String exceptionType);
    
    public boolean IBlameStack_isEmpty();
    
    public void IBlameStack_tearDown();
    
    public void setEndBoundary(String endBoundary);

    public void setFrontBoundary(String frontBoundary);

    public boolean hasFrontBoundary();

    public void endBoundaryPopped(String calledComponent);
    
    public void frontBoundaryPopped(String callerComponent);

    public void addMapComponent(IStackType type,String componentName);
    public void addMapComponent(IStackType type,String componentName,String key,String value);
    public void addMapComponent(IStackType type,String componentName,HashMap<String, String> pParamMap);
    public void removeMapComponent(IStackType type,String componentName);

    public boolean noteBoundaryError();
    public String[] getDefaultBackendData();
    public void setDefaultBackendComponent(String pParmName,String pParmValue);
    public BlameStackSnapshot getDefaultBackendSnapshot();
    public void addRootParameter(String key,String value);
    public boolean getHeadFilteringStatus();
    boolean shouldCurrentTraceBePropagated();
    public void popMapComponent(IStackType stackType, String component);
}
