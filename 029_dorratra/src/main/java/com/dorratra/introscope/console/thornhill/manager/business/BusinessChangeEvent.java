/*
 * Event object that carries the business item whose state changed to
 * IBusinessChangeListener.stateChanged.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import java.util.EventObject;

public class BusinessChangeEvent extends EventObject
{
    private static final long serialVersionUID = -5746951791495800528L;
    
    public BusinessChangeEvent(AThornhillBusinessItem source)
    {
        super(source);
    }
}
