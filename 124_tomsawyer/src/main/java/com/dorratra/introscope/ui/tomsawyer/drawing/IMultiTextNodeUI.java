/*
 * Declares defaults and accessors for a node UI with a secondary text, covering that text's font
 * and color, the margins, and the gap between image and text.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;

public interface IMultiTextNodeUI {

	public final static TSEFont kDefaultSecondaryTextFont = new TSEFont("Dialog-plain-11");
	public final static TSEColor kDefaultSecondaryTextColor = TSEColor.blue;	
	
	/**
	 * The separator is the two-character string |# rather than a single character.
	 */
	public final static String kTextSeperator = "|#";

	/**
	 * The default width and height margins are both 5.
	 */
	public final static Double kDefaultMarginWidth = new Double(5);
	public final static Double kDefaultMarginHeight = new Double(5);
	
	public void setImageTextGap(double imageTextGap);
	public void setMarginWidth(double marginWidth);
	public void setMarginHeight(double marginHeight);
	public void setMargin(double margin);
	
	public TSEFont getSecondaryTextFont();
	public void setSecondaryTextFont(TSEFont secondaryTextFont);

	public TSEColor getSecondaryTextColor();
	public void setSecondaryTextColor(TSEColor secondaryTextColor);
	
}
