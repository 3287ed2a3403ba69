/*
 * Declares a single callback with no arguments and no result.
 */
package com.dorratra.introscope.agent.trace;

public interface ICallbackOnTraceSendEvent
{
    public void doOnTraceSendEvent();
}
