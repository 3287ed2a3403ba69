/*
 * Lists the ways an alert can trigger, each with a localized display name and a two-way mapping to
 * integer descriptor codes. Unknown codes map back to the default SEVERITY_INCREASES, and delay is
 * supported by every mode except SEVERITY_CHANGES.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

public enum AlertTriggerModeType 
{
    SEVERITY_INCREASES,
    SEVERITY_CHANGES,
    PROBLEM_PERSISTS;
    
    public String toString()
    {
        // Display text is looked up in Messages by the constant name, e.g. key
        // AlertTriggerModeType.PROBLEM_PERSISTS.
        return Messages.getString("AlertTriggerModeType." + this.name());
    }
    
    public int toDescriptorTriggerMode()
    {
    	switch(this)
    	{
    		case SEVERITY_INCREASES: return 2;
    		case SEVERITY_CHANGES:   return 3;
    		case PROBLEM_PERSISTS:   return 1;
    	}
    	
    	// Reached only if the switch matches no constant; it returns the same code as the default
    	// mode.
    	return 2;
    }
    
    public static AlertTriggerModeType fromDescriptorTriggerMode(int descriptorTriggerMode)
    {
    	switch(descriptorTriggerMode)
    	{
    		case 1: return PROBLEM_PERSISTS;
    		case 2: return SEVERITY_INCREASES;
    		case 3: return SEVERITY_CHANGES;
    	}
    	
    	return getDefaultTriggerMode();
    }
    
    public boolean supportsDelay()
    {
        return (this == SEVERITY_INCREASES || this == PROBLEM_PERSISTS);
    }    
    
    private static final AlertTriggerModeType kDefault = AlertTriggerModeType.SEVERITY_INCREASES;
    
    public static AlertTriggerModeType getDefaultTriggerMode()
    {
        return kDefault;
    }
}
