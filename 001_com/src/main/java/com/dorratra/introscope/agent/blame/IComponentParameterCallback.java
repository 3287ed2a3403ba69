/*
 * Callback that writes a component's parameters into a map the caller supplies; kNullCallback
 * leaves the map unchanged for callers with no parameters.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public interface IComponentParameterCallback
{
 public static IComponentParameterCallback kNullCallback = 
 new IComponentParameterCallback(){
     public void IComponentParameterCallback_addParameters(Map parameters){
         // nothing here...
     }
 };

    public void IComponentParameterCallback_addParameters(Map parameters);
}
