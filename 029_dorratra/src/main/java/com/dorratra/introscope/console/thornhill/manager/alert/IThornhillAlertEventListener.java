package com.dorratra.introscope.console.thornhill.manager.alert;

import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;

/**
 * Interface for all listeners of <code>ThornhillAlert</code> events.
 * Extends <p><code>IConstructEventListener</code><p> as that interface's
 * <code>ThornhillConstructEvent</code>'s provide access to the objects 
 * that fired the events.  
 *
 */
public interface IThornhillAlertEventListener extends IConstructEventListener
{
}
