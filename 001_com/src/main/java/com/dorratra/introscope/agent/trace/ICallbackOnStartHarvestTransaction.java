/*
 * Declares a preparation callback and a query for a caching flag.
 */
package com.dorratra.introscope.agent.trace;

public interface ICallbackOnStartHarvestTransaction
{
    public void prepareOnStartHarvestTransaction();
    public boolean markShouldCache();
}
