/*
 * Turns a signed alert level into a level and a blackout flag, then maps that level to a color,
 * localized text, a widget color code and a color name. Levels 1, 2 and 3 each have their own
 * entry, and every other level falls to the default branch of each switch.
 */
package com.dorratra.introscope.ui.alert;

import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.widget.IAlertState;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Locale;

public class AlertState implements IAlertState, Comparable<AlertState> {
	
	private final int	fState;
	private final boolean	fIsBlackedOut;
	
	/**
	 * The sign carries the blackout flag and the magnitude carries the level, so -3 gives level 3,
	 * blacked out, and 2 gives level 2, not blacked out.
	 */
	public AlertState(int state) {
		super();
		fState = Math.abs(state);
		fIsBlackedOut = (state < 0);
	}
	
	public boolean isBlackedOut(){
		return fIsBlackedOut;
	}
	
	public int getState(){
		return fState;
	}
	
	public Color getColor(){
		// A blackout overrides the level, so a blacked-out level 3 still gets the neutral color.
		if (isBlackedOut()){
			return KWilyUserInterfaceConstants.kSharedNeutralColor;
		}
		
		switch (fState){
			case 1:
				return KWilyUserInterfaceConstants.kSharedUnderThresholdColor;
			case 2:
				return KWilyUserInterfaceConstants.kSharedWarningThresholdColor;
			case 3:
				return KWilyUserInterfaceConstants.kSharedDangerThresholdColor;
			default:
				return KWilyUserInterfaceConstants.kSharedEmptyColor;
		}
	}
	

	public String getText(Locale locale) {
		if (isBlackedOut()){
			// The plain state text becomes argument {0} of a separate blackout format message.
			return MessageFormat.format(Messages.getString(locale, "AlertState.AlertBlackedOutText"), getStateText(locale));
		} else {
			return getStateText(locale);
		}
	}
	
	
	private String getStateText(Locale locale) {
		switch (fState){
			case 1:
				return Messages.getString(locale, "AlertState.NormalTooltipText");
			case 2:
				return Messages.getString(locale, "AlertState.CautionTooltipText");
			case 3:
				return Messages.getString(locale, "AlertState.DangerTooltipText");
			default:
				return Messages.getString(locale, "AlertState.NotReportingTooltipText");
		}
	}
	
   /**
    * getAlertColorString switches on these codes again to pick a color name.
    */
   public  int getWidgetColorState(){
		switch (getState()){
			case 1:
				return 459;
			case 2:
				return 458;
			case 3:
				return 457;
			default:
				return 461;
		}
   }
   
   @Override
   public int compareTo(AlertState obj){
	   // Only the level is compared, so -3 and 3 are equal.
	   return this.fState - obj.fState;
   }
   
	public String getAlertColorString(){
		
		switch (getWidgetColorState()){
			case 459:
				return com.dorratra.ui.vpat.Messages.getString("AlertState.GreenColor");
			case 458:
				return com.dorratra.ui.vpat.Messages.getString("AlertState.YellowColor");
			case 457:
				return com.dorratra.ui.vpat.Messages.getString("AlertState.RedColor");
			default:
				return com.dorratra.ui.vpat.Messages.getString("AlertState.GrayColor");
				
		}
	}

}
