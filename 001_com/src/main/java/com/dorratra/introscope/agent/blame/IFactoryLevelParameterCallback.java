/*
 * Callback that writes factory-level parameters into a map the caller supplies; kNullCalback is a
 * shared instance that leaves the map unchanged.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public interface IFactoryLevelParameterCallback
{
 public static IFactoryLevelParameterCallback kNullCalback = 
 new IFactoryLevelParameterCallback(){
     public void IFactoryLevelParameterCallback_addParameters(Map parameters){
         // nothing here...
     }
 };

    public void IFactoryLevelParameterCallback_addParameters(Map parameters);
}
