/*
 * Maps an invocation tree element number to the parameter map recorded for it; kErrorElementsKey
 * is a fixed string naming this class.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import java.util.HashMap;
import java.util.Map;

public class ErrorElementsParameterContainer
{
    public static final String kErrorElementsKey = "com.dorratra.introscope.agent.trace.intelligent.ErrorElementsParameterContainer";
    private Map<Integer, Map<String, String>> fParameterMap = new HashMap<Integer, Map<String, String>>();
    public ErrorElementsParameterContainer()
    {
    }
    
    public void addParameters(int parentInvocationTreeElementNumber, Map<String, String> parameterMap)
    {
        // Stores the caller's map itself and replaces any earlier map for the same number.
        fParameterMap.put(parentInvocationTreeElementNumber, parameterMap);
    }
    
    //return null if no parameters for give invocationTreeElementNumber
    public Map<String, String> getParameters(int invocationTreeElementNumber)
    {
        return fParameterMap.get(invocationTreeElementNumber);
    }
    
    public boolean hasErrorElement(int invocationTreeElementNumber)
    {
        // Returns true even when the stored map is null, in which case getParameters also returns
        // null.
        return fParameterMap.containsKey(invocationTreeElementNumber);
    }
    
    public void clearParams()
    {
        fParameterMap.clear();        
    }
}
