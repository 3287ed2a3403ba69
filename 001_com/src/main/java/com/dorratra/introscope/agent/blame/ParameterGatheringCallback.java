/*
 * Collects name/value pairs through addParameter and copies them all into the target map each time
 * the callback runs; a repeated name keeps its latest value, and target entries with the same key
 * are overwritten.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Map;

public class ParameterGatheringCallback implements IComponentParameterCallback
{
    private Map fParms = new HashMap(3);
    
    public void addParameter(String name, String value)
    {
        fParms.put(name, value);
    }

    public void IComponentParameterCallback_addParameters(Map parameters)
    {
        parameters.putAll(fParms);
    }
}
