/*
 * Palettes and symbol lists that the chart style factories draw from; the factories implement this
 * interface so they see these names unqualified.
 */
package com.dorratra.introscope.ui.jcchart;

import com.dorratra.ui.KWilyUserInterfaceConstants;

import java.awt.Color;

public interface KSharedJCChartStyleFactoryConstants extends KWilyUserInterfaceConstants
{
	/**
	 * Matched with Color.equals, which compares RGB and alpha values, so the locally unique
	 * factory rejects a default style whose line or symbol colour equals any entry.
	 */
	final static Color[] kObjectionableColors   = {Color.red, 
	                                               kSharedDangerThresholdColor, 
	                                               Color.yellow, 
	                                               kSharedWarningThresholdColor,
	                                               new Color(255, 200, 0), // Orange
	                                               new Color(192, 192, 192)}; // Light Gray
	/**
	 * Shape codes that are both accepted and cycled. The 7 entries set the symbol period, and a
	 * generated colour count divisible by 7 has one colour dropped.
	 */
	final static int[] kAcceptableSymbols       = {1,
		                                          2,
		                                          3,
		                                          4,        
		                                          5,
		                                          9,
		                                          10};
	
	final static int [] kAcceptableSymbolWidth  = {6,
	                                               8};
	
	/**
	 * The static factory uses these 20 colours; since 20 % 7 = 6, its colours and shapes stay out
	 * of step.
	 */
	final static Color[] kLegalColors = {
		new Color( 0x58 , 0x58 , 0xde ),
		new Color( 0x51 , 0xca , 0xe4 ),
		new Color( 0xde , 0x58 , 0xd2 ),
		new Color( 0xd8 , 0xde , 0x58 ),
	    new Color( 0x6d , 0x1d , 0x9d ),
	    new Color( 0xf6 , 0xc1 , 0x8d ),
	    new Color( 0xa0 , 0xa0 , 0xff ),
	    new Color( 0x2d , 0x82 , 0xad ),
	    new Color( 0x83 , 0x58 , 0xde ),
	    new Color( 0xfb , 0x98 , 0x98 ),
	    new Color( 0xff , 0xcb , 0x33 ),
	    new Color( 0xd3 , 0xa0 , 0xff ),
	    new Color( 0x23 , 0x98 , 0xd4 ),
	    new Color( 0x9e , 0x38 , 0x9e ),
	    new Color( 0x71 , 0x9d , 0xc5 ),
	    new Color( 0xea , 0x4a , 0xa0 ),
	    new Color( 0x84 , 0xc4 , 0xff ),
	    new Color( 0x05 , 0xa4 , 0xaf ),
	    new Color( 0xe3 , 0x97 , 0x5d ),
	    new Color( 0xce , 0x66 , 0x9a )
	    
	}; 
}
