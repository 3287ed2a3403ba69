/*
 * Base for objects that receive alert-state maps from a MapEntityAlertSubscription, which stores
 * itself here through setSubscription when the listener is added, so that tearDown can later
 * unregister through that stored link.
 */
package com.dorratra.introscope.console.thornhill.manager.application;

import java.util.Map;

public abstract class ATriageMapAlertStateListener 
{
    private MapEntityAlertSubscription fAlertSubscription;

    public ATriageMapAlertStateListener()
    {
    }
    
    public abstract void alertStateChanged(Map<MapEntityAlertTimeRange, Integer> alertState);
    
    protected void setSubscription(
    		MapEntityAlertSubscription alertSubscription)
    {
    	fAlertSubscription = alertSubscription;
    }
    
    public void tearDown()
    {
    	// With no subscription set, tearDown does nothing.
    	if (fAlertSubscription != null)
    	{
    		fAlertSubscription.removeAlertStateListener(this);
    	}
    }
}
