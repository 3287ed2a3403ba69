/*
 * Alert severity level with localized display text.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

public enum AlertLevelType
{
	CAUTION,
	DANGER
    ;
	
	@Override
	public String toString()
	{
		return Messages.getString( "AlertLevelType." + name() );
	}
	
	/**
	 * Flips between the two levels: CAUTION gives DANGER and DANGER gives CAUTION.
	 */
	public AlertLevelType other()
	{
	    if (this == CAUTION)
	        return DANGER;
	    else
	        return CAUTION;
	}
}
