/*
 * Callback that receives a BusinessChangeEvent naming the business item whose state changed.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

public interface IBusinessChangeListener
{
    public void stateChanged(BusinessChangeEvent event);
}
